/*
 * Lets an upload report progress: the wrapped body's type and length pass through unchanged, and
 * writeTo counts the bytes as they go through an intermediate sink.
 */
package com.mivivex.scanner3d.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

/** Wraps [body] and reports the fraction of its bytes written so far to [onProgress]. */
class ProgressRequestBody(
    private val body: RequestBody,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // Nothing is reported when the length is unknown (-1) or 0; with a total of 1000,
                // writes of 400 and then 600 report 0.4 and then 1.0.
                if (total > 0) onProgress(written.toFloat() / total)
            }
        }.buffer()
        body.writeTo(counting)
        // The flush pushes bytes still held in the buffer through the counting sink, so the last
        // fraction is reported before writeTo returns.
        counting.flush()
    }
}
