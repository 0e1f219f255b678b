/*
 * Declares the native functions of the "tsjet" library, loaded once when the object is first used;
 * every later call takes the Long handle returned by loadModel.
 */
package monster.autisme.tsjetpiti

object LlamaBridge {
    init {
        System.loadLibrary("tsjet")
    }

    @JvmStatic external fun backendInit()
    @JvmStatic external fun loadModel(path: String, nCtx: Int, nThreads: Int): Long
    @JvmStatic external fun freeModel(handle: Long)
    @JvmStatic external fun resetMemory(handle: Long)
    @JvmStatic external fun startCompletion(handle: Long, promptUtf8: ByteArray, maxTokens: Int): Int
    @JvmStatic external fun nextToken(handle: Long): ByteArray?
}
