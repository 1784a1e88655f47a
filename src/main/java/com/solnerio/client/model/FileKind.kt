package com.solnerio.client.model

/** Kind of file being queued, with the value sent over the wire. */
enum class FileKind(val wireValue: String) {
    /**
     * Wire values go out verbatim; renaming constants is fine, changing strings is not.
     */
    Image("image"),

    Pdf("pdf"),

    Raw("raw"),
}
