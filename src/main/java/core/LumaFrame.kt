package core

/** One camera frame's luminance plane: [width] × [height] bytes, row after row. */
class LumaFrame(val data: ByteArray, val width: Int, val height: Int)
