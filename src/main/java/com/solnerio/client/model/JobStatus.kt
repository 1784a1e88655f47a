package com.solnerio.client.model

/** Lifecycle of a single print job in the queue. */
enum class JobStatus { Queued, Sending, Sent, Failed }
