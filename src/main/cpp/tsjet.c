/* tsjet: the native side of monster.autisme.tsjetpiti.LlamaBridge, over llama.cpp's C API. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "llama.h"

#define BRIDGE(name) JNICALL Java_monster_autisme_tsjetpiti_LlamaBridge_##name

/* What a handle points to: one loaded model with its context and sampler. */
typedef struct {
    struct llama_model * model;
    struct llama_context * ctx;
    struct llama_sampler * smpl;
    int remaining; /* tokens the current completion may still generate */
} session;

JNIEXPORT void BRIDGE(backendInit)(JNIEnv * env, jclass cls) { llama_backend_init(); }

JNIEXPORT jlong BRIDGE(loadModel)(JNIEnv * env, jclass cls, jstring path, jint nCtx, jint nThreads) {
    const char * file = (*env)->GetStringUTFChars(env, path, NULL);
    struct llama_model * model = llama_model_load_from_file(file, llama_model_default_params());
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (!model) return 0;
    struct llama_context_params params = llama_context_default_params();
    params.n_ctx = params.n_batch = nCtx;
    params.n_threads = params.n_threads_batch = nThreads;
    struct llama_context * ctx = llama_init_from_model(model, params);
    if (!ctx) {
        llama_model_free(model);
        return 0;
    }
    session * s = calloc(1, sizeof *s);
    s->model = model;
    s->ctx = ctx;
    s->smpl = llama_sampler_init_greedy();
    return (jlong) (intptr_t) s;
}

JNIEXPORT void BRIDGE(freeModel)(JNIEnv * env, jclass cls, jlong handle) {
    session * s = (session *) (intptr_t) handle;
    llama_sampler_free(s->smpl);
    llama_free(s->ctx);
    llama_model_free(s->model);
    free(s);
}

JNIEXPORT void BRIDGE(resetMemory)(JNIEnv * env, jclass cls, jlong handle) {
    session * s = (session *) (intptr_t) handle;
    llama_memory_clear(llama_get_memory(s->ctx), true);
}

JNIEXPORT jint BRIDGE(startCompletion)(JNIEnv * env, jclass cls, jlong handle, jbyteArray promptUtf8, jint maxTokens) {
    session * s = (session *) (intptr_t) handle;
    jsize len = (*env)->GetArrayLength(env, promptUtf8);
    jbyte * text = (*env)->GetByteArrayElements(env, promptUtf8, NULL);
    /* A token stands for at least one byte, and special tokens add at most two. */
    llama_token * tokens = malloc((len + 2) * sizeof *tokens);
    int32_t n = llama_tokenize(llama_model_get_vocab(s->model), (const char *) text, len, tokens, len + 2, true, true);
    (*env)->ReleaseByteArrayElements(env, promptUtf8, text, JNI_ABORT);
    int32_t rc = n < 1 ? -1 : llama_decode(s->ctx, llama_batch_get_one(tokens, n));
    free(tokens);
    s->remaining = rc == 0 ? maxTokens : 0;
    return rc;
}

JNIEXPORT jbyteArray BRIDGE(nextToken)(JNIEnv * env, jclass cls, jlong handle) {
    session * s = (session *) (intptr_t) handle;
    const struct llama_vocab * vocab = llama_model_get_vocab(s->model);
    if (s->remaining <= 0) return NULL;
    llama_token token = llama_sampler_sample(s->smpl, s->ctx, -1);
    if (llama_vocab_is_eog(vocab, token) || llama_decode(s->ctx, llama_batch_get_one(&token, 1)) != 0) return NULL;
    s->remaining--;
    char piece[256];
    int32_t n = llama_token_to_piece(vocab, token, piece, sizeof piece, 0, false);
    if (n < 0) n = 0;
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) piece);
    return bytes;
}
