/*
 * Snapshot of one connection's state, timings and counters as a UTS object, with every field
 * marked JsonNotNull and none given a default.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * No field is derived from another here: timestamps, durations and counts are all plain
 * constructor values, so whoever builds a snapshot must fill in each one.
 */
open class StreamMetrics (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var state: String,
    @JsonNotNull
    var createdAtMs: Number,
    @JsonNotNull
    var openedAtMs: Number,
    @JsonNotNull
    var firstByteAtMs: Number,
    @JsonNotNull
    var completedAtMs: Number,
    @JsonNotNull
    var connectDurationMs: Number,
    @JsonNotNull
    var firstByteDurationMs: Number,
    @JsonNotNull
    var durationMs: Number,
    @JsonNotNull
    var receivedBytes: Number,
    @JsonNotNull
    var chunkCount: Number,
    @JsonNotNull
    var messageCount: Number,
    @JsonNotNull
    var errorCount: Number,
    @JsonNotNull
    var reconnectCount: Number,
    @JsonNotNull
    var retryAfterCount: Number,
    @JsonNotNull
    var retryDelayMsTotal: Number,
    @JsonNotNull
    var retryBudgetExhaustedCount: Number,
    @JsonNotNull
    var terminalMatchCount: Number,
    @JsonNotNull
    var batchFlushCount: Number,
    @JsonNotNull
    var networkChangeCount: Number,
    @JsonNotNull
    var foregroundRecoveryCount: Number,
) : UTSObject()
