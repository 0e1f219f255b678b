/* Stand-in for llama.cpp: a model file loads when it starts with "GGUF"; one token a byte, and an end-of-generation
 * token; the context keeps what was decoded, at most n_ctx tokens; the model answers with the text of the
 * prompt's last user turn, a byte a token, then the end-of-generation token. */
#include "llama.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TOKEN_EOG 256

struct llama_vocab { int unused; };
struct llama_model { struct llama_vocab vocab; };
struct llama_sampler { int unused; };
struct llama_context {
    int32_t n_ctx, n_past;
    int32_t n_prompt; /* end of the last batch of many tokens: the prompt; single tokens after it are the reply */
    llama_token * mem;
};

void llama_backend_init(void) {}

struct llama_model_params llama_model_default_params(void) {
    struct llama_model_params p = {};
    return p;
}

struct llama_context_params llama_context_default_params(void) {
    struct llama_context_params p = { 512, 2048, 4, 4 };
    return p;
}

struct llama_model * llama_model_load_from_file(const char * path_model, struct llama_model_params params) {
    char magic[4];
    FILE * f = fopen(path_model, "rb");
    if (!f) return NULL;
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    return n == 4 && memcmp(magic, "GGUF", 4) == 0 ? calloc(1, sizeof(struct llama_model)) : NULL;
}

struct llama_context * llama_init_from_model(struct llama_model * model, struct llama_context_params params) {
    struct llama_context * ctx = calloc(1, sizeof *ctx);
    ctx->n_ctx = params.n_ctx;
    ctx->mem = calloc(params.n_ctx, sizeof(llama_token));
    return ctx;
}

void llama_model_free(struct llama_model * model) { free(model); }

void llama_free(struct llama_context * ctx) {
    free(ctx->mem);
    free(ctx);
}

const struct llama_vocab * llama_model_get_vocab(const struct llama_model * model) { return &model->vocab; }

llama_memory_t llama_get_memory(const struct llama_context * ctx) { return (llama_memory_t) ctx; }

void llama_memory_clear(llama_memory_t mem, bool data) {
    struct llama_context * ctx = (struct llama_context *) mem;
    ctx->n_past = ctx->n_prompt = 0;
}

int32_t llama_tokenize(const struct llama_vocab * vocab, const char * text, int32_t text_len,
                       llama_token * tokens, int32_t n_tokens_max, bool add_special, bool parse_special) {
    if (text_len > n_tokens_max) return -text_len;
    for (int32_t i = 0; i < text_len; i++) tokens[i] = (unsigned char) text[i];
    return text_len;
}

int32_t llama_token_to_piece(const struct llama_vocab * vocab, llama_token token, char * buf,
                             int32_t length, int32_t lstrip, bool special) {
    if (token == TOKEN_EOG) return 0;
    if (length < 1) return -1;
    buf[0] = (char) token;
    return 1;
}

bool llama_vocab_is_eog(const struct llama_vocab * vocab, llama_token token) { return token == TOKEN_EOG; }

llama_batch llama_batch_get_one(llama_token * tokens, int32_t n_tokens) {
    llama_batch batch = { n_tokens, tokens };
    return batch;
}

int32_t llama_decode(struct llama_context * ctx, llama_batch batch) {
    if (batch.n_tokens < 1) return -1;
    if (ctx->n_past + batch.n_tokens > ctx->n_ctx) return 1; /* no room left in the context */
    memcpy(ctx->mem + ctx->n_past, batch.token, batch.n_tokens * sizeof(llama_token));
    ctx->n_past += batch.n_tokens;
    if (batch.n_tokens > 1) ctx->n_prompt = ctx->n_past;
    return 0;
}

/* Where text first stands in the memory from [from, to), or -1. */
static int32_t find(const struct llama_context * ctx, int32_t from, int32_t to, const char * text) {
    int32_t n = strlen(text);
    for (int32_t i = from; i + n <= to; i++) {
        int32_t k = 0;
        while (k < n && ctx->mem[i + k] == (unsigned char) text[k]) k++;
        if (k == n) return i;
    }
    return -1;
}

struct llama_sampler * llama_sampler_init_greedy(void) { return calloc(1, sizeof(struct llama_sampler)); }

llama_token llama_sampler_sample(struct llama_sampler * smpl, struct llama_context * ctx, int32_t idx) {
    const char * user = "<|im_start|>user\n";
    int32_t start = -1;
    for (int32_t i = find(ctx, 0, ctx->n_prompt, user); i >= 0; i = find(ctx, i + 1, ctx->n_prompt, user))
        start = i + strlen(user);
    if (start < 0) return TOKEN_EOG;
    int32_t end = find(ctx, start, ctx->n_prompt, "<|im_end|>");
    if (end < 0) end = ctx->n_prompt;
    int32_t next = start + ctx->n_past - ctx->n_prompt;
    return next < end ? ctx->mem[next] : TOKEN_EOG;
}

void llama_sampler_free(struct llama_sampler * smpl) { free(smpl); }
