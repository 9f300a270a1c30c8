/*
 * Runs one streaming HTTP connection from request to close: `start` validates the resolved
 * options, then `beginAttempt` builds a transport through the factory and wires its open, bytes,
 * ended and error events back into the engine. Bytes are decoded as UTF-8, split into lines and
 * parsed per protocol (sse, line, jsonl or raw). Messages then pass a size check and optional
 * terminal matching, and are delivered directly or through timed batches. Every failure goes
 * through `handleFailure`, which either schedules a reconnect with a computed delay or calls
 * `finish`, the single terminal path that cancels all timers, releases the transport and notifies
 * `services.onClosed`. The `completed` and `aborted` flags guard nearly every entry point, and
 * app-state and network reports can hold a reconnect wait as pending until conditions allow it.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.*
import io.dcloud.uts.Math

/**
 * 流式连接引擎：HTTP 请求 → HTTP 层重试（按配置）→ UTF-8 解码 →
 * 分流解析（sse/line/jsonl/raw）→（可选）终止判定 → 事件分发（含批量）→ 按配置自动重连。
 * 平台差异由 [StreamTransport] 适配器和 [StreamPlatformServices] 平台服务提供。
 */
class StreamEngine(
	override val id: String, // 连接 id
	private val options: ConnectStreamOptions, // 连接配置
	private val services: StreamPlatformServices, // 平台服务（时钟/定时器/日期/关闭通知）
	private val factory: (StreamTransportSpec, StreamTransportEvents) -> StreamTransport // 传输工厂
) : StreamConnection {
	// ---------- 已解析配置 ----------
	private val streamProtocol = options.protocol ?: "sse"
	/**
	 * Falls back to GET when no method is given; validate does not check it.
	 */
	private val method = options.method ?: "GET"
	private val headers = buildHeaderList(options)
	private val bodyText = buildBodyText(options)
	/**
	 * Zero, negative or NaN values fall back to 30000 ms, so a connect timer is always armed for
	 * each attempt.
	 */
	private var connectTimeoutMs: Number = options.connectTimeoutMs?.let { clampPositive(it, 30000) } ?: 30000
	/**
	 * 0 disables the idle timer, because scheduleIdleTimer returns early for any value <= 0.
	 */
	private var idleTimeoutMs: Number = options.idleTimeoutMs?.let { clampNonNegative(it, 0) } ?: 0
	/**
	 * 0 disables the total timer, because beginAttempt only schedules it when the value is > 0.
	 */
	private var totalTimeoutMs: Number = options.totalTimeoutMs?.let { clampNonNegative(it, 0) } ?: 0
	/**
	 * Values below 1024 are raised to 1024. checkBufferLimit compares this against string lengths
	 * from currentFrameChars, not encoded byte counts.
	 */
	private var maxBufferBytes: Number = options.maxBufferBytes?.let { clampMin(it, 1024, 1048576) } ?: 1048576
	/**
	 * Values below 1024 are raised to 1024. emitMessage compares it against the message data's
	 * string length.
	 */
	private var maxMessageBytes: Number = options.maxMessageBytes?.let { clampMin(it, 1024, 524288) } ?: 524288
	private val initialLastEventId = options.lastEventId ?: ""
	/**
	 * Missing numeric fields are passed as -1 so the clamp helpers pick the defaults: maxAttempts
	 * 3, initialDelayMs 1000, maxDelayMs 30000, jitterRatio 0.2. A multiplier below 1 is raised to
	 * 1, and a missing one becomes 2. Reconnect is off unless enabled is true.
	 */
	private val reconnectOptions: ResolvedReconnect = {
		val reconnect = options.reconnect
		ResolvedReconnect(
			enabled = if (reconnect != null) reconnect.enabled ?: false else false,
			maxAttempts = clampNonNegative(reconnect?.maxAttempts ?: -1, 3),
			initialDelayMs = clampNonNegative(reconnect?.initialDelayMs ?: -1, 1000),
			maxDelayMs = clampNonNegative(reconnect?.maxDelayMs ?: -1, 30000),
			multiplier = reconnect?.multiplier?.let { clampMin(it, 1, 2) } ?: 2,
			jitterRatio = clampRange01(reconnect?.jitterRatio ?: -1, 0.2),
			useServerRetry = if (reconnect != null) reconnect.useServerRetry ?: true else true,
			policy = reconnect?.policy
		)
	}()
	/**
	 * Both recovery triggers are off by default, both retry deferrals are on by default, and the
	 * minimum background time defaults to 1000 ms.
	 */
	private val recovery: ResolvedRecovery = {
		val value = options.recovery
		ResolvedRecovery(
			reconnectOnNetworkRestored = if (value != null) value.reconnectOnNetworkRestored ?: false else false,
			reconnectOnForeground = if (value != null) value.reconnectOnForeground ?: false else false,
			foregroundMinBackgroundMs = clampNonNegative(value?.foregroundMinBackgroundMs ?: -1, 1000),
			deferRetryWhileOffline = if (value != null) value.deferRetryWhileOffline ?: true else true,
			deferRetryWhileBackground = if (value != null) value.deferRetryWhileBackground ?: true else true
		)
	}()
	/**
	 * intervalMs and maxItems are raised to at least 1, with defaults of 16 ms and 20 items.
	 */
	private val batch: ResolvedBatch = {
		val value = options.batch
		ResolvedBatch(
			enabled = if (value != null) value.enabled ?: false else false,
			intervalMs = value?.intervalMs?.let { clampMin(it, 1, 16) } ?: 16,
			maxItems = value?.maxItems?.let { clampMin(it, 1, 20) } ?: 20
		)
	}()
	/**
	 * Terminal matching compares against empty lists by default, so nothing matches until
	 * dataEquals or eventEquals is given.
	 */
	private val terminal: ResolvedTerminal = {
		val value = options.terminal
		ResolvedTerminal(
			enabled = if (value != null) value.enabled ?: false else false,
			dataEquals = value?.dataEquals ?: UTSArray<String>(),
			eventEquals = value?.eventEquals ?: UTSArray<String>(),
			trimData = if (value != null) value.trimData ?: true else true,
			deliverMessage = if (value != null) value.deliverMessage ?: false else false
		)
	}()
	// ---------- 可变连接内部状态 ----------
	private var decoder = Utf8Decoder() // UTF-8 字节 → 文本解码器
	private var lineBuffer = "" // 未完成行/文本缓冲
	private var skipLeadingLf = false // 上次缓冲以 \r 结尾：下次开头的 \n 属于同一换行
	private var sseData = "" // 当前 SSE 消息已累积的 data
	private var sseEvent = "" // 当前 SSE 消息已解析的 event 名称
	private var sseId = "" // 当前 SSE 消息已解析的事件 id
	/**
	 * -1 means the server sent no usable retry field. beginAttempt resets it, so a server retry
	 * value only applies to the attempt that received it.
	 */
	private var serverRetryMs: Number = -1 // 服务端给出的 retry 间隔（毫秒）
	private var firstTextSeen = false // 是否已处理第一段文本（用于 BOM 移除）
	private var _state = STATE_IDLE // 当前连接状态
	override val state: String get() = _state
	private var completed = false // 连接是否已结束
	private var aborted = false // 是否已被主动 abort
	private var hasStartedOnce = false // 是否已发起过首次连接
	private var reconnected = false // 当前连接是否为自动重连后的连接
	/**
	 * Reset by each beginAttempt. With remoteEnd "before-first-message", it decides whether a
	 * clean remote end reconnects or finishes.
	 */
	private var receivedFirstMessage = false // 是否已收到首条消息（remoteEnd=before-first-message 用）
	/**
	 * 0 means no retry period is running. handleFailure starts one on the first retryable failure,
	 * and emitMessage clears it when a message arrives, so the maxElapsedMs budget measures only a
	 * run of failures with no message between them.
	 */
	private var retryPeriodStartAt: Number = 0 // 本轮重连周期的起点时间戳（maxElapsedMs 计时用）
	/**
	 * 0 means no HTTP status is known. shouldRetryFailure treats 0 as a network-level failure that
	 * is always retried within limits.
	 */
	private var lastStatusCode: Number = 0 // 最近 HTTP 状态码
	/**
	 * Read for the Retry-After header and for diagnostic header names. beginAttempt clears it, so
	 * only the attempt that last opened supplies it.
	 */
	private var lastOpenHeaders = UTSArray<StreamHeader>() // 最近一次连接打开时的响应头
	private var transport: StreamTransport? = null // 当前挂载的底层传输

	// ---------- 诊断指标 ----------
	private var createdAtMs: Number = services.now()
	/**
	 * Each milestone stays 0 until reached, and the metrics getter reports 0 durations for
	 * unreached milestones. openedAtMs and firstByteAtMs are set only once, so they keep the first
	 * attempt's values across reconnects.
	 */
	private var openedAtMs: Number = 0
	private var firstByteAtMs: Number = 0
	private var completedAtMs: Number = 0
	private var receivedBytes: Number = 0
	private var chunkCount: Number = 0
	private var messageCount: Number = 0
	private var errorCount: Number = 0
	/**
	 * Incremented by beginAttempt on every attempt after the first and never reset, so maxAttempts
	 * caps the total reconnects over the whole connection, not each failure run.
	 */
	private var reconnectCount: Number = 0
	private var retryAfterCount: Number = 0
	private var retryDelayMsTotal: Number = 0
	private var retryBudgetExhaustedCount: Number = 0
	private var terminalMatchCount: Number = 0
	private var batchFlushCount: Number = 0
	private var networkChangeCount: Number = 0
	private var foregroundRecoveryCount: Number = 0
	private var lastEventId = initialLastEventId // 当前已知最新事件 id（跨连接向前走）

	// ---------- 定时器句柄（-1 表示未设置） ----------
	private var connectTimer: Number = -1
	private var idleTimer: Number = -1
	private var totalTimer: Number = -1
	private var reconnectTimer: Number = -1
	private var batchTimer: Number = -1

	// ---------- 批量缓冲 ----------
	private var chunkBatch = UTSArray<StreamChunkEvent>()
	private var messageBatch = UTSArray<StreamMessage>()

	// ---------- 跨平台环境快照 ----------
	// 默认前台、在线，直到宿主通过 onAppState / onNetworkChange 报告变化。
	private var appState = "foreground"
	private var isConnected = true
	private var networkType = "unknown"
	private var backgroundEnteredAt: Number = 0

	// ---------- 重连等待控制 ----------
	// 重连等待因后台/离线被延后、尚未注册定时器时置位，由前台/网络恢复回调接管。
	private var reconnectPending = false

	// ---------- 生命周期诊断 ----------
	private var lifeEvents = UTSArray<String>()

	/** 连接快照 */
	override val metrics: StreamMetrics
		get() {
			// Example: created at 1000, opened at 1250 and not yet completed at now 5000 gives
			// connectDurationMs 250 and durationMs 4000, because durationMs keeps growing until
			// completedAtMs is set.
			val timestamp = services.now()
			val openedDelta = if (!numberEquals(openedAtMs, 0)) openedAtMs - createdAtMs else 0
			val firstDelta = if (!numberEquals(firstByteAtMs, 0)) firstByteAtMs - createdAtMs else 0
			val totalDelta = if (!numberEquals(completedAtMs, 0)) completedAtMs - createdAtMs else timestamp - createdAtMs
			return StreamMetrics(
				connectionId = id,
				state = state,
				createdAtMs = createdAtMs,
				openedAtMs = openedAtMs,
				firstByteAtMs = firstByteAtMs,
				completedAtMs = completedAtMs,
				connectDurationMs = openedDelta,
				firstByteDurationMs = firstDelta,
				durationMs = totalDelta,
				receivedBytes = receivedBytes,
				chunkCount = chunkCount,
				messageCount = messageCount,
				errorCount = errorCount,
				reconnectCount = reconnectCount,
				retryAfterCount = retryAfterCount,
				retryDelayMsTotal = retryDelayMsTotal,
				retryBudgetExhaustedCount = retryBudgetExhaustedCount,
				terminalMatchCount = terminalMatchCount,
				batchFlushCount = batchFlushCount,
				networkChangeCount = networkChangeCount,
				foregroundRecoveryCount = foregroundRecoveryCount
			)
		}

	/** 诊断 JSON：url 去掉 query/hash，响应头只导出名称，不含请求头与 body */
	override fun exportDiagnostics(): String {
		// The JSON is built by string concatenation. The id, platform name, URL, header names and
		// life events pass through escJson, and the counters are written as base-10 numbers.
		val parts = UTSArray<String>()
		parts.push("{")
		parts.push("\"connectionId\":\"" + escJson(id) + "\"")
		parts.push(",\"platform\":\"" + escJson(services.platformName) + "\"")
		parts.push(",\"state\":\"" + _state + "\"")
		parts.push(",\"protocol\":\"" + streamProtocol + "\"")
		parts.push(",\"method\":\"" + method + "\"")
		parts.push(",\"url\":\"" + escJson(sanitizeUrl(options.url)) + "\"")
		parts.push(",\"statusCode\":" + lastStatusCode.toString(10))
		parts.push(",\"createdAtMs\":" + createdAtMs.toString(10))
		parts.push(",\"openedAtMs\":" + openedAtMs.toString(10))
		parts.push(",\"firstByteAtMs\":" + firstByteAtMs.toString(10))
		parts.push(",\"completedAtMs\":" + completedAtMs.toString(10))
		parts.push(",\"receivedBytes\":" + receivedBytes.toString(10))
		parts.push(",\"chunkCount\":" + chunkCount.toString(10))
		parts.push(",\"messageCount\":" + messageCount.toString(10))
		parts.push(",\"errorCount\":" + errorCount.toString(10))
		parts.push(",\"reconnectCount\":" + reconnectCount.toString(10))
		parts.push(",\"retryAfterCount\":" + retryAfterCount.toString(10))
		parts.push(",\"retryDelayMsTotal\":" + retryDelayMsTotal.toString(10))
		parts.push(",\"terminalMatchCount\":" + terminalMatchCount.toString(10))
		parts.push(",\"batchFlushCount\":" + batchFlushCount.toString(10))
		parts.push(",\"headerNames\":[" + headerNamesJson() + "]") // 只导出 header 名
		parts.push(",\"lifeEvents\":[" + lifeEventsJson() + "]") // 最近生命周期事件类型
		parts.push("}")
		return parts.join("")
	}

	/** 手动触发重连（遵守 maxAttempts） */
	override fun reconnect(reason: String?): Boolean {
		// The checks run at call time and true only means the reconnect was queued. The dispatched
		// forceReconnect re-checks completed and aborted, but not the attempt count.
		if (completed || aborted) return false
		if (!reconnectOptions.enabled) return false
		if (reconnectCount >= reconnectOptions.maxAttempts) return false
		// 实际重连经调度队列异步执行
		services.dispatch {
			logEvent("reconnect:manual")
			forceReconnect("manual")
		}
		return true
	}

	/** 主动停止：同步置中止标记，随后异步结束连接 */
	override fun abort(reason: String?) {
		// aborted is set synchronously so every guarded transport callback stops at once, even
		// before the dispatched finish runs. finish then reports manuallyAborted as true.
		if (aborted) return
		aborted = true
		services.dispatch { // 异步清理：finish 内取消并丢弃底层
			if (!completed) finish("abort")
		}
	}

	/** App 前后台切换：记录进入后台的时间，回到前台时按配置恢复重连。 */
	fun onAppState(state: String) {
		// Any state other than "background" is handled as foreground. changed only decides whether
		// an environment event is emitted.
		val changed = appState != state
		appState = state
		if (state == "background") {
			backgroundEnteredAt = services.now()
		} else {
			// Example: background at 10000 and foreground at 10800 gives 800 ms, which is below
			// the default 1000 ms minimum, so no forced reconnect happens.
			val backgroundDuration = services.now() - backgroundEnteredAt
			// backgroundEnteredAt is 0 unless the app went to background since the last foreground
			// report. Without this check, the large elapsed time since 0 would trigger a reconnect.
			if (
				recovery.reconnectOnForeground &&
				!numberEquals(backgroundEnteredAt, 0) &&
				backgroundDuration >= recovery.foregroundMinBackgroundMs &&
				!completed &&
				!aborted
			) {
				foregroundRecoveryCount += 1
				logEvent("recovery:foreground")
				forceReconnect("app-foreground")
			}
			backgroundEnteredAt = 0
			// On return to foreground a pending wait is resumed unless it is still deferred (offline).
			if (reconnectPending && !isDeferred()) {
				resumePendingReconnect()
			}
		}
		if (changed) emitEnvironmentChange("app-state")
	}

	/** 网络变化。恢复时可立即重连；断网时重试延后。 */
	fun onNetworkChange(isConnected: Boolean, networkType: String) {
		// Counted on every report, even when nothing changed, and the environment event is always
		// emitted.
		networkChangeCount += 1
		val wasConnected = this.isConnected
		this.isConnected = isConnected
		this.networkType = networkType
		logEvent("network:" + if (isConnected) "up" else "down")
		// Only a transition from offline to online forces a reconnect. Repeated online reports do
		// nothing here.
		if (isConnected && !wasConnected && recovery.reconnectOnNetworkRestored && !completed && !aborted) {
			logEvent("recovery:network")
			forceReconnect("network-restored")
		}
		// Only the offline gate is checked here. The background gate is checked on the app-state
		// path.
		if (reconnectPending && !isOfflineDeferred()) {
			resumePendingReconnect()
		}
		emitEnvironmentChange("network")
	}

	// ========== 传输事件回调 ==========

	/** 传输已打开：校验状态码、触发 onOpen、启动空闲计时 */
	fun onTransportOpen(statusCode: Number, headers: UTSArray<StreamHeader>) {
		// An open that arrives after finish or abort only releases the transport, so no open event
		// is emitted.
		if (completed || aborted) {
			safeAbortTransport()
			return
		}
		cancelTimer(connectTimer)
		lastStatusCode = statusCode
		lastOpenHeaders = headers
		// Status 0 is accepted as an open. Any other status outside 200–299 is passed to
		// handleFailure with that status, so the retryable and non-retryable lists and Retry-After
		// can apply.
		if (!numberEquals(statusCode, 0) && (statusCode < 200 || statusCode > 299)) {
			logEvent("http:" + statusCode.toString(10))
			handleFailure(9098007, "HTTP 状态码 " + statusCode.toString(10), statusCode)
			return
		}
		// Set only on the first successful open, so reconnects do not move it.
		if (numberEquals(openedAtMs, 0)) openedAtMs = services.now()
		logEvent("open")
		setState(STATE_OPEN)
		emitOpen(statusCode, headers)
		scheduleIdleTimer()
	}

	/** 收到一批字节：解码为文本 → 流式解析 → 检查缓冲上限 */
	fun onTransportBytes(bytes: Uint8Array) {
		if (completed || aborted) return
		// The byte total accumulates across reconnects and is counted before decoding, so bytes of
		// a failing chunk are still included.
		receivedBytes += bytes.length
		if (numberEquals(firstByteAtMs, 0)) firstByteAtMs = services.now()
		scheduleIdleTimer() // 收到有效字节（含注释/ping）即重置空闲计时
		// The decoder can hold an incomplete multi-byte sequence and return empty text, which is
		// why an empty result returns early after the error check.
		val text = decoder.push(bytes)
		val decodeError = decoder.lastError
		if (decodeError != null) {
			handleFailure(9098009, "UTF-8 解码失败：" + decodeError, lastStatusCode)
			return
		}
		if (text.length == 0) return
		var realText = text
		// firstTextSeen is reset per attempt, so a BOM is stripped at the start of each new
		// response, not only the first.
		if (!firstTextSeen) { // 第一段文本：仅 SSE 下移除 UTF-8 BOM
			firstTextSeen = true
			if (streamProtocol == "sse" && numberEquals(text.charCodeAt(0), 0xfeff)) {
				realText = text.substring(1)
			}
		}
		chunkCount += 1
		// Chunks go out before parsing, so a chunk callback sees the text before any message built
		// from it.
		emitChunk(realText) // 先发 chunk
		pushText(realText) // 再按协议解析；解析中可能已结束连接，下方守卫接住
		if (completed || aborted) return
		checkBufferLimit()
	}

	/** 远端正常结束：按 never/before-first-message/always 决定结束或重连 */
	fun onTransportEnded() {
		// An end is handled only in the open state. An end while still connecting or waiting is
		// ignored here.
		if (completed || aborted) return
		if (_state != STATE_OPEN) return
		cancelTimer(idleTimer)
		// Any trailing bytes held by the decoder are emitted and parsed before deciding how the
		// stream ended. An incomplete sequence becomes a decode failure instead.
		val flushed = decoder.flush()
		val decodeError = decoder.lastError
		if (decodeError != null) {
			handleFailure(9098009, "UTF-8 序列在流结束时不完整：" + decodeError, lastStatusCode)
			return
		}
		if (flushed.length > 0) {
			var realText = flushed
			if (streamProtocol == "sse" && !firstTextSeen && numberEquals(flushed.charCodeAt(0), 0xfeff)) {
				realText = flushed.substring(1)
			}
			firstTextSeen = true
			chunkCount += 1
			emitChunk(realText)
			pushText(realText)
		}
		logEvent("remote-end")
		if (!reconnectOptions.enabled) {
			finish("remote-end")
			return
		}
		// With reconnect enabled and no policy, a clean remote end always reconnects while
		// attempts remain.
		val remoteEndPolicy = reconnectOptions.policy?.remoteEnd ?: "always"
		if (remoteEndPolicy == "never") {
			finish("remote-end")
			return
		}
		if (remoteEndPolicy == "before-first-message" && receivedFirstMessage) {
			finish("remote-end")
			return
		}
		if (reconnectCount >= reconnectOptions.maxAttempts) {
			finish("remote-end")
			return
		}
		// 远端正常结束：按客户端退避安排重连
		val delay = computeRetryDelayMs(0, false)
		scheduleReconnect(delay, "client", 0)
	}

	/** 传输错误：按 HTTP/网络错误分类，应用重试策略或终结 */
	fun onTransportError(code: Number, message: String) {
		handleFailure(code, message, lastStatusCode)
	}

	// ========== 内部流程 ==========

	/** 强制重连（手动/前台/网络恢复）：清掉当前尝试与一切等待，立即重新开始 */
	private fun forceReconnect(source: String) { // source 仅作标识，不影响流程
		// Does not check maxAttempts. beginAttempt still increments reconnectCount, so forced
		// reconnects use up the same counter.
		if (completed || aborted) return
		cancelTimer(reconnectTimer)
		reconnectPending = false
		cancelTimer(connectTimer)
		cancelTimer(idleTimer)
		safeAbortTransport()
		beginAttempt()
	}

	/** 安排下一次重连：先校验预算（maxAttempts/maxElapsedMs），再决定立即发起还是等待 */
	private fun scheduleReconnect(delayMs: Number, source: String, statusCode: Number) {
		if (completed || aborted) return
		// The attempt count is checked before the time budget, so running out of attempts ends
		// with reason "reconnect-exhausted", not "retry-budget-exhausted".
		if (reconnectCount >= reconnectOptions.maxAttempts) {
			finishExhausted()
			return
		}
		if (isBudgetExhausted(delayMs)) {
			retryBudgetExhaustedCount += 1
			finish("retry-budget-exhausted")
			return
		}
		// The reported attempt is the one the wait leads to, one more than the reconnects made so
		// far. The delay is added to the total even when the wait is deferred.
		val attempt = reconnectCount + 1
		retryDelayMsTotal += delayMs
		// The failed attempt's transport is released before the wait, so it feeds no more bytes or
		// errors into the engine.
		safeAbortTransport()
		setState(STATE_RECONNECT_WAIT)
		emitRetry(attempt, delayMs, source, statusCode)
		// onRetry has already fired, so listeners see the wait even when it is deferred.
		if (isDeferred()) { // 后台/离线等不允许重连时，只标记 pending、不注册定时器，等恢复回调接管
			reconnectPending = true
			logEvent("reconnect-pending")
			return
		}
		logEvent("reconnect-wait:" + delayMs.toString(10))
		reconnectTimer = services.schedule(delayMs) {
			reconnectTimer = -1
			beginAttempt()
		}
	}

	/** 恢复等待重连（网络/前台恢复时接管被延后的等待） */
	private fun resumePendingReconnect() {
		if (!reconnectPending || completed || aborted) return
		reconnectPending = false
		logEvent("reconnect-resume")
		// A zero-delay timer runs beginAttempt outside the calling state callback and gives
		// reconnectTimer a handle that finish or forceReconnect can cancel.
		reconnectTimer = services.schedule(0) {
			reconnectTimer = -1
			beginAttempt()
		}
	}

	/** 重连是否被前后台/网络环境门控延后 */
	private fun isDeferred(): Boolean {
		// Offline is checked first, and either gate alone defers the reconnect.
		if (!isConnected && recovery.deferRetryWhileOffline) return true
		return appState == "background" && recovery.deferRetryWhileBackground
	}

	/** 仅因离线被延后（决定网络恢复时是否接管被延后的 pending 重连） */
	private fun isOfflineDeferred(): Boolean {
		return !isConnected && recovery.deferRetryWhileOffline
	}

	/** 重试总预算是否耗尽：当前周期累计用时 + 下一次等待是否会超过 maxElapsedMs */
	private fun isBudgetExhausted(nextDelayMs: Number): Boolean {
		// Example: budget 10000, a period that started 8000 ms ago and a next delay of 3000 give
		// 11000 > 10000, so the budget is exhausted. Without a policy, a budget <= 0 or no running
		// period, it never is.
		val policy = reconnectOptions.policy ?: return false
		val budget = policy.maxElapsedMs ?: 0 // 总预算毫秒（<=0 不限）
		if (budget <= 0) return false
		val periodStart = retryPeriodStartAt
		if (numberEquals(periodStart, 0)) return false
		val elapsed = (services.now() - periodStart) + nextDelayMs
		return elapsed > budget
	}

	/** 重试次数耗尽：结束连接，并记录结束原因 */
	private fun finishExhausted() {
		logEvent("reconnect-exhausted")
		finish("reconnect-exhausted")
	}

	/** 计算重连延迟：优先级 Retry-After > 服务端 retry > 客户端指数退避；仅客户端退避加抖动。 */
	private fun computeRetryDelayMs(statusCode: Number, hasRetryAfter: Boolean): Number {
		val policy = reconnectOptions.policy
		// Retry-After is only honoured for a known HTTP status when the policy opts in.
		if (hasRetryAfter && policy != null && policy.respectRetryAfter == true && !numberEquals(statusCode, 0)) {
			val retryAfterValue = findHeader(lastOpenHeaders, "retry-after") ?: ""
			if (retryAfterValue.isNotEmpty()) {
				val retryAfterMs = parseRetryAfterMs(retryAfterValue)
				if (retryAfterMs > 0) {
					var value = retryAfterMs
					// The header value is capped at maxRetryAfterMs, or 60000 ms by default. A
					// parsed value of 0 or -1 falls through to the next source.
					val cap = policy.maxRetryAfterMs ?: 60000
					if (value > cap) value = cap
					retryAfterCount += 1
					return value // Retry-After 是服务端退避指示，不再额外抖动
				}
			}
		}
		// A server retry value from an SSE retry field wins over client backoff when
		// useServerRetry is true, which is the default.
		if (reconnectOptions.useServerRetry && serverRetryMs > 0) {
			return serverRetryMs // 服务端 retry 指定精确间隔，不再额外抖动
		}
		// Example: initialDelayMs 1000, multiplier 2, and reconnectCount 2 gives nextAttempt 3, so
		// the loop doubles twice to 4000. That is below the 30000 cap, and with jitter 0.2 the
		// span is 800, so the result falls between about 3200 and 4800.
		val nextAttempt = reconnectCount + 1
		var multiplier = reconnectOptions.multiplier // 客户端指数退避 = initialDelayMs * multiplier^(k-1)，封顶 maxDelayMs
		if (multiplier < 1) multiplier = 1
		var delay = reconnectOptions.initialDelayMs
		var cap = reconnectOptions.maxDelayMs
		var step = 1
		while (step < nextAttempt) {
			delay *= multiplier
			step += 1
		}
		// cap is reused to hold the capped base delay that the jitter is centred on.
		if (delay > cap) delay = cap
		cap = delay
		var jitterRatio = reconnectOptions.jitterRatio // 抖动区间 ±jitterRatio，避免多连接重连风暴
		if (jitterRatio < 0) jitterRatio = 0 else if (jitterRatio > 1) jitterRatio = 1
		var result: Number
		if (jitterRatio > 0) {
			val span = cap * jitterRatio
			val jittered = (cap - span) + random01() * span * 2
			// Negative jittered values are clamped to 0, then the result is rounded to whole
			// milliseconds.
			result = if (jittered >= 0) jittered else 0
		} else {
			result = cap
		}
		return Math.round(result)
	}

	/**
	 * 解析 Retry-After 头：支持秒数与 HTTP 日期，缺失/非法返回 -1。
	 * HTTP 日期经 [StreamPlatformServices.parseHttpDateMs] 转为相对当前时间的延迟，已过期取 0。
	 */
	private fun parseRetryAfterMs(value: String): Number {
		// A value made only of digits and dots is read as seconds. Example: "120" gives 120000 and
		// "2.5" gives 2500. Anything else is tried as an HTTP date through the platform service.
		val v = value.trim()
		val len = v.length
		if (len == 0) return -1
		var isNumeric = true
		var i = 0
		while (i < len) {
			val code = v.charCodeAt(i)
			val digit = code != null && code >= 0x30 && code <= 0x39
			val dot = numberEquals(code, 0x2e)
			if (!digit && !dot) { isNumeric = false; break }
			i += 1
		}
		if (isNumeric) {
			val seconds = parseFloat(v)
			return if (seconds >= 0) Math.round(seconds * 1000) else -1
		}
		val dateMs = services.parseHttpDateMs(v)
		if (dateMs < 0) return -1
		val delta = dateMs - services.now()
		// A date already in the past gives 0, which computeRetryDelayMs treats as unusable and
		// falls back to other sources.
		return if (delta > 0) delta else 0
	}

	/** 处理失败：区分错误码/是否重连/终结失败，按策略决定重连或结束 */
	private fun handleFailure(code: Number, message: String, statusCode: Number) {
		// The error is counted, logged and emitted before any retry decision, so onError and fail
		// fire even for failures that later reconnect.
		if (completed || aborted) return
		errorCount += 1
		logEvent("error:" + code.toString(10))
		emitError(code, message)
		if (!reconnectOptions.enabled) {
			finish(errorReason(code))
			return
		}
		val policy = reconnectOptions.policy
		// The non-retryable list is checked before shouldRetryFailure, so a status in both lists
		// finishes without retrying.
		if (policy != null && !numberEquals(statusCode, 0)) {
			val nonRetryable = policy.nonRetryableStatusCodes
			if (nonRetryable != null && statusIn(nonRetryable, statusCode)) {
				finish(errorReason(code))
				return
			}
		}
		if (!shouldRetryFailure(code, statusCode, policy)) {
			finish(errorReason(code))
			return
		}
		// The budget period starts at the first retryable failure and keeps running over later
		// failures until a message clears it.
		if (numberEquals(retryPeriodStartAt, 0)) retryPeriodStartAt = services.now()
		val hasRetryAfter = policy != null && policy.respectRetryAfter == true
		scheduleReconnect(computeRetryDelayMs(statusCode, hasRetryAfter), retrySource(), statusCode)
	}

	/** 失败是否可重试：网络错误、命中 retryableStatusCodes、带 Retry-After 或 2xx 连接上的失败可重试 */
	private fun shouldRetryFailure(code: Number, statusCode: Number, policy: StreamRetryPolicyOptions?): Boolean {
		// The total timeout bounds the whole connection across reconnects, so it is never retried.
		if (numberEquals(code, 9098006)) return false
		// Status 0 means no HTTP status is known. This covers transport errors, request creation
		// and connect timeouts, and these are always retried within the limits.
		if (numberEquals(statusCode, 0)) return true
		if (policy != null) {
			val retryable = policy.retryableStatusCodes
			if (retryable != null && statusIn(retryable, statusCode)) return true
		}
		if (policy != null && policy.respectRetryAfter == true) {
			val retryAfterValue = findHeader(lastOpenHeaders, "retry-after") ?: ""
			if (retryAfterValue.isNotEmpty()) return true
		}
		// A failure on a connection that opened with 2xx is retried. This covers idle timeout,
		// decode errors and size limits after a successful open.
		return statusCode >= 200 && statusCode <= 299
	}

	/** 当前重连的退避来源：Retry-After > 服务端 retry > 客户端退避 */
	private fun retrySource(): String {
		// Gives the label reported in onRetry, following the same priority order as
		// computeRetryDelayMs.
		val policy = reconnectOptions.policy
		if (policy != null && policy.respectRetryAfter == true) {
			val retryAfterValue = findHeader(lastOpenHeaders, "retry-after") ?: ""
			if (retryAfterValue.isNotEmpty()) return "retry-after"
		}
		if (reconnectOptions.useServerRetry && serverRetryMs > 0) return "server"
		return "client"
	}

	/** 状态码是否命中配置列表 */
	private fun statusIn(list: UTSArray<Any>?, code: Number): Boolean {
		// Items that are not numbers are skipped, not treated as a mismatch error.
		if (list == null) return false
		val len = list.length
		var i = 0
		while (i < len) {
			val item = list[i]
			if (UTSAndroid.`typeof`(item) == "number") {
				if (numberEquals(item as Number, code)) return true
			}
			i += 1
		}
		return false
	}

	/** 错误码 → 结束原因 */
	private fun errorReason(code: Number): String {
		// These three codes come from the connect, idle and total timers, and they end with reason
		// "timeout". Every other code ends with "error".
		if (numberEquals(code, 9098004) || numberEquals(code, 9098005) || numberEquals(code, 9098006)) return "timeout"
		return "error"
	}

	/** 将本次新增文本经协议分流器处理并逐条分发 */
	private fun pushText(text: String) {
		// Raw mode skips line buffering: each decoded piece becomes one message with the latest
		// event id and no event name.
		if (streamProtocol == "raw") {
			if (text.length > 0) emitMessage(text, "", lastEventId)
			return
		}
		lineBuffer += text
		val lines = consumeLines()
		val lineCount = lines.length
		var index = 0
		while (index < lineCount) {
			val line = lines[index]
			if (streamProtocol == "sse") {
				processSseLine(line)
			} else if (line.length == 0) {
				// line/jsonl 空行跳过，不发消息
			} else if (streamProtocol == "jsonl") {
				// A parse failure returns at once, so the rest of the lines consumed in this push
				// are not processed. handleFailure then decides whether to reconnect.
				val parsed = try {
					JSON.parse(line)
				} catch (_: Throwable) {
					handleFailure(9098011, "JSONL 第 " + (messageCount + 1).toString(10) + " 行不是合法 JSON", lastStatusCode)
					return
				}
				emitMessage(line, "", lastEventId, parsed)
			} else {
				emitMessage(line, "", lastEventId)
			}
			index += 1
		}
	}

	/** 处理一行 SSE 文本（id 含 NUL 不采纳、retry 非正数或非法值忽略） */
	private fun processSseLine(rawLine: String) {
		if (rawLine.length == 0) { // 空行 = 一条消息结束
			dispatchSseEvent()
			return
		}
		if (rawLine.charAt(0) == ":") return // 注释行

		var value = ""
		var field = rawLine
		// Only the first colon splits the line, so "data: a:b" gives field "data" and value "a:b".
		// A line with no colon is a field with an empty value.
		val colonIndex = rawLine.indexOf(":")
		if (colonIndex < 0) {
			field = rawLine
			value = ""
		} else {
			field = rawLine.substring(0, colonIndex)
			value = rawLine.substring(colonIndex + 1)
			// Only one leading space is removed, so "data:  x" keeps " x".
			if (value.length > 0 && value.charAt(0) == " ") value = value.substring(1)
		}
		// Unknown field names are ignored.
		when (field) {
			"event" -> sseEvent = value
			"data" -> {
				// Multiple data lines are joined with "\n". Example: "data: a" then "data: b"
				// gives "a\nb".
				if (sseData.length > 0) sseData += "\n"
				sseData += value
			}
			"id" -> {
				if (value.indexOf("\u0000") < 0) { // 含 NUL 的 id 整段忽略
					sseId = value
					lastEventId = value
				}
			}
			"retry" -> {
				// A retry value is also announced through onRetry as attempt 0 from source
				// "server", without scheduling anything.
				val ms = parseFloat(value) // 非正数或非法值忽略
				if (ms > 0) {
					serverRetryMs = ms
					emitRetry(0, ms, "server", 0)
				}
			}
		}
	}

	/** 分发一条完整 SSE 消息：组装 data/event/id 后交付并清空累积的 data/event */
	private fun dispatchSseEvent() { // 无累积字段不发空消息
		// A message whose only data lines were empty ("data:") leaves both fields empty and is
		// dropped here.
		if (sseData.length == 0 && sseEvent.length == 0) return
		val data = sseData
		val eventName = if (sseEvent.length > 0) sseEvent else "message" // 未出现 event: 统一补 message
		// sseId is not cleared after dispatch, so a message without its own id line reuses the
		// last id seen in this attempt.
		val messageId = if (sseId.length > 0) sseId else lastEventId
		sseData = ""
		sseEvent = ""
		emitMessage(data, eventName, messageId)
	}

	/** 从缓冲拆出已完整行：兼容 \n、\r、\r\n；不完整的尾部行继续保留 */
	private fun consumeLines(): UTSArray<String> {
		// Example: buffer "a\r\nb\rc" gives lines "a" and "b" and keeps "c" buffered. Buffer "x\r"
		// gives "x" and sets skipLeadingLf so a "\n" opening the next push is dropped.
		val lines = UTSArray<String>()
		val buffer = lineBuffer
		val len = buffer.length
		var lineStart = 0
		var index = 0
		if (skipLeadingLf && len > 0) {
			skipLeadingLf = false
			if (buffer.charAt(0) == "\n") {
				index = 1
				lineStart = 1
			}
		}
		while (index < len) {
			val character = buffer.charAt(index)
			if (character == "\n") {
				var line = buffer.substring(lineStart, index)
				if (line.length > 0 && line.charAt(line.length - 1) == "\r") line = line.substring(0, line.length - 1)
				lines.push(line)
				index += 1
				lineStart = index
				continue
			}
			// A lone "\r" ends a line at once. A "\n" right after it is consumed as part of the same
			// break, whether it follows in this buffer or opens the next push.
			if (character == "\r") {
				lines.push(buffer.substring(lineStart, index))
				index += if (index + 1 < len) {
					if (buffer.charAt(index + 1) == "\n") 2 else 1
				} else {
					skipLeadingLf = true
					1
				}
				lineStart = index
				continue
			}
			index += 1
		}
		// When no line is complete, lineBuffer is left unchanged and keeps growing until a line
		// ends or checkBufferLimit fails it.
		if (lineStart > 0) lineBuffer = buffer.substring(lineStart)
		return lines
	}

	/** 当前未完成帧的字符数（缓冲上限按此比较） */
	private fun currentFrameChars(): Number {
		// For SSE, the unfinished frame includes the data collected so far, so one long message
		// split over many lines also counts against the limit.
		if (streamProtocol == "sse") return lineBuffer.length + sseData.length
		if (streamProtocol == "raw") return 0
		return lineBuffer.length
	}

	/** 未完成帧超过 maxBufferBytes 时，转错误处理 */
	private fun checkBufferLimit() {
		if (currentFrameChars() > maxBufferBytes) {
			handleFailure(9098012, "未完成帧超过 maxBufferBytes(" + maxBufferBytes.toString(10) + ")", lastStatusCode)
		}
	}

	/** 发射 chunk（或加入批量缓冲） */
	private fun emitChunk(text: String) {
		val event = StreamChunkEvent(connectionId = id, text = text, receivedBytes = receivedBytes)
		// Batching is used only when it is enabled and the matching batch callback exists.
		// Otherwise onChunk is called directly.
		if (batch.enabled && options.onChunkBatch != null) {
			chunkBatch.push(event)
			maybeScheduleBatchFlush()
			return
		}
		options.onChunk?.invoke(event)
	}

	/** 发射一条 message：先做单条体积检查，再终止判定（命中则导出 terminal），再交付 */
	private fun emitMessage(data: String, event: String, id: String, json: Any? = null) {
		// The size check runs before the completed/aborted guard and counts characters of the
		// data.
		if (data.length > maxMessageBytes) {
			handleFailure(9098013, "单条消息超过 maxMessageBytes(" + maxMessageBytes.toString(10) + ")", lastStatusCode)
			return
		}
		if (completed || aborted) return
		messageCount += 1
		receivedFirstMessage = true
		// Only the time budget restarts on a message. reconnectCount stays, so maxAttempts still
		// limits the connection as a whole.
		if (!numberEquals(retryPeriodStartAt, 0)) retryPeriodStartAt = 0 // 收到有效消息：重置总预算计时（maxAttempts 不重置）
		val message = StreamMessage(
			connectionId = this.id,
			protocol = streamProtocol,
			data = data,
			event = event,
			id = id,
			json = json,
			sequence = messageCount
		)
		// A terminal match returns here because checkTerminal has already decided delivery and
		// finished the connection.
		if (terminal.enabled && checkTerminal(message)) return
		deliverMessage(message)
	}

	/** 交付消息（或加入批量缓冲） */
	private fun deliverMessage(message: StreamMessage) {
		if (options.debug == true && options.logPayload == true) console.log("[lucis-sse]", id, "message", message.data)
		// As with chunks, messages go to the batch only when onMessageBatch is set. Otherwise
		// onMessage gets each one.
		if (batch.enabled && options.onMessageBatch != null) {
			messageBatch.push(message)
			maybeScheduleBatchFlush()
			return
		}
		options.onMessage?.invoke(message)
	}

	/**
	 * 判定终止消息：Data 优先于 Event；数据与事件名都命中时只发一次 Terminal。
	 * Data 匹配是对完整消息数据的全等（默认先 trim），不匹配 Chunk 碎片。
	 * 命中后以 reason=terminal-message 正常结束连接。
	 */
	private fun checkTerminal(message: StreamMessage): Boolean {
		// Example: dataEquals ["[DONE]"] with data " [DONE] " matches after trim. With trimData
		// false it does not, and the event list is tried next.
		val matchData = if (terminal.trimData) message.data.trim() else message.data
		val dataList = terminal.dataEquals
		val eventList = terminal.eventEquals
		val matchedBy = if (contains(dataList, matchData)) {
			"data"
		} else if (contains(eventList, message.event)) {
			"event"
		} else {
			return false
		}
		terminalMatchCount += 1
		logEvent("terminal:" + matchedBy)
		val terminalEvent = StreamTerminalEvent(
			connectionId = id,
			source = matchedBy,
			message = message
		)
		options.onTerminal?.invoke(terminalEvent) // 只发生一次 Terminal 回调
		if (terminal.deliverMessage) deliverMessage(message) // 命中消息是否仍作为普通 Message 交付由 deliverMessage 配置控制
		// Batched items, including the terminal message when it is delivered, reach their
		// callbacks before onComplete.
		flushBatch()
		finish("terminal-message")
		return true
	}

	/** 在启用批量的聚合项达到 maxItems 时立即刷批，否则确保定时器已安排 */
	private fun maybeScheduleBatchFlush() {
		// Chunks and messages share one item count. Example: with maxItems 20, 12 queued chunks
		// and 8 messages trigger an immediate flush.
		val aggregated = chunkBatch.length + messageBatch.length
		if (batch.maxItems > 0 && aggregated >= batch.maxItems) {
			flushBatch()
			return
		}
		// Only one batch timer exists at a time. Later items wait for the same timer instead of
		// pushing it back.
		if (numberEquals(batchTimer, -1)) {
			batchTimer = services.schedule(batch.intervalMs) {
				batchTimer = -1
				flushBatch()
			}
		}
	}

	/** 刷出 Chunk 批量与 Message 批量（连接结束或定时到点时兜底 flush） */
	private fun flushBatch() {
		cancelTimer(batchTimer)
		batchTimer = -1
		if (chunkBatch.length > 0) {
			val items = chunkBatch
			chunkBatch = UTSArray()
			// Each non-empty list counts as one flush, so one flush can add 2 to batchFlushCount.
			options.onChunkBatch?.invoke(items as UTSArray<Any>)
			batchFlushCount += 1
		}
		if (messageBatch.length > 0) {
			val items = messageBatch
			messageBatch = UTSArray()
			options.onMessageBatch?.invoke(items as UTSArray<Any>)
			batchFlushCount += 1
		}
	}

	/** 开始一次连接尝试：新建解码/解析状态、启动各计时器、创建底层传输 */
	private fun beginAttempt() {
		if (completed || aborted) return
		// The first call only marks that a start has happened. Every later call counts as a
		// reconnect, and later open events report reconnected as true.
		if (hasStartedOnce) {
			reconnectCount += 1
			reconnected = true
		} else {
			hasStartedOnce = true
		}
		logEvent("connecting")
		setState(STATE_CONNECTING)
		// All per-attempt parser and response state is rebuilt. lastEventId is kept so the next
		// request can resume with Last-Event-ID.
		decoder = Utf8Decoder()
		lineBuffer = ""
		skipLeadingLf = false
		sseData = ""
		sseEvent = ""
		sseId = ""
		serverRetryMs = -1
		firstTextSeen = false
		receivedFirstMessage = false
		lastStatusCode = 0
		lastOpenHeaders = UTSArray()
		cancelTimer(connectTimer)
		cancelTimer(idleTimer)
		// The total timer is started only once and never cleared by reconnects, so it bounds the
		// whole connection. Its failure is excluded from retry by shouldRetryFailure.
		if (totalTimeoutMs > 0 && numberEquals(totalTimer, -1)) { // 总时长从首次连接起计算，跨重连只启动一次
			totalTimer = services.schedule(totalTimeoutMs) {
				totalTimer = -1
				handleFailure(9098006, "连接总时长超过 totalTimeoutMs", 0)
			}
		}
		// The connect timer fails the attempt only if no open has moved the state out of
		// connecting. onTransportOpen also cancels it.
		connectTimer = services.schedule(connectTimeoutMs) {
			connectTimer = -1
			if (_state == STATE_CONNECTING) handleFailure(9098004, "连接建立超过 connectTimeoutMs", 0)
		}
		val spec = buildSpec()
		val events = StreamTransportEvents()
		events.onOpen = { statusCode, headers ->
			onTransportOpen(statusCode, headers)
		}
		events.onBytes = { bytes ->
			onTransportBytes(bytes)
		}
		events.onEnded = {
			onTransportEnded()
		}
		events.onError = { code, message ->
			onTransportError(code, message)
		}
		// A factory exception is reported with status 0, so shouldRetryFailure treats it as
		// retryable within the limits.
		try {
			transport = factory(spec, events)
		} catch (e: Throwable) {
			handleFailure(9098003, "发起请求失败：" + e.toString(), 0)
		}
	}

	/** 构造本次连接的传输规格：有 Last-Event-ID 时注入头，但不覆盖用户自带的 */
	private fun buildSpec(): StreamTransportSpec {
		// A user-supplied Last-Event-ID header in any letter case takes precedence. Otherwise a
		// copy of the headers gets the current id, and the shared list is left unchanged.
		val requestHeaders: UTSArray<StreamHeader> = if (lastEventId.length > 0 && findHeader(headers, "last-event-id") == null) {
			val copy = UTSArray<StreamHeader>()
			val headerCount = headers.length
			var index = 0
			while (index < headerCount) {
				copy.push(headers[index])
				index += 1
			}
			copy.push(StreamHeader(name = "Last-Event-ID", value = lastEventId))
			copy
		} else {
			headers
		}
		return StreamTransportSpec(
			url = options.url,
			method = method,
			headers = requestHeaders,
			bodyText = bodyText,
			connectTimeoutMs = connectTimeoutMs,
			lastEventId = lastEventId
		)
	}

	/** 更新状态并在变化时触发 onStateChange */
	private fun setState(next: String) {
		// Same-state calls emit nothing. Every onStateChange carries both the old and new state.
		if (_state == next) return
		val from = _state
		_state = next
		options.onStateChange?.invoke(StreamStateEvent(id, from, next))
	}

	/** 构造并发射 onOpen（含响应头与是否为重连连接） */
	private fun emitOpen(statusCode: Number, headers: UTSArray<StreamHeader>) {
		val event = StreamOpenEvent(
			connectionId = id,
			statusCode = statusCode,
			headers = headers,
			platform = services.platformName,
			reconnected = reconnected
		)
		// success fires on every open, including opens after a reconnect, not just the first.
		options.onOpen?.invoke(event)
		options.success?.invoke(event)
	}

	/** 构造并发射 onRetry（含来源、已用周期、剩余次数） */
	private fun emitRetry(attempt: Number, delayMs: Number, source: String, statusCode: Number) {
		if (options.onRetry == null) return
		val elapsedMs: Number = if (!numberEquals(retryPeriodStartAt, 0)) services.now() - retryPeriodStartAt else 0
		// Example: maxAttempts 3, reconnectCount 1 and attempt 2 give 3 - 1 - 1 = 1 remaining. A
		// server retry announcement with attempt 0 subtracts nothing.
		val remainingAttempts = reconnectOptions.maxAttempts - reconnectCount - (if (attempt > 0) 1 else 0)
		val event = StreamRetryEvent(
			connectionId = id,
			attempt = attempt,
			delayMs = delayMs,
			source = toRetrySource(source),
			statusCode = statusCode,
			elapsedMs = elapsedMs,
			remainingAttempts = remainingAttempts
		)
		options.onRetry?.invoke(event)
	}

	/** 把内部重试来源映射到对外 StreamRetrySource 联合类型 */
	private fun toRetrySource(source: String): String {
		// Any source not in this list is reported as "client".
		return when (source) {
			"server", "retry-after", "manual", "app-foreground", "network-restored" -> source
			else -> "client"
		}
	}

	/** 构造并发射 onEnvironmentChange（前后台/网络变化时） */
	private fun emitEnvironmentChange(kind: String) {
		if (options.onEnvironmentChange == null) return
		val event = StreamEnvironmentEvent(
			connectionId = id,
			kind = if (kind == "app-state") "app-state" else "network",
			timestampMs = services.now(),
			isConnected = isConnected,
			networkType = networkType,
			appState = appState
		)
		options.onEnvironmentChange?.invoke(event)
	}

	/** 发射错误（onError 与 fail 两组回调） */
	private fun emitError(code: Number, message: String) {
		// Both callbacks receive the same fail object.
		val fail = createStreamFail(code, message, id, null)
		options.onError?.invoke(fail)
		options.fail?.invoke(fail)
	}

	/** 结束连接：取消一切计时与底层、置状态 closed、发完成回调并通知 */
	private fun finish(reason: String) {
		// completed is set before any callback runs, so calls back into finish or handleFailure
		// from a completion listener return at once.
		if (completed) return
		completed = true
		completedAtMs = services.now()
		cancelTimer(connectTimer)
		cancelTimer(idleTimer)
		cancelTimer(totalTimer)
		cancelTimer(reconnectTimer)
		cancelTimer(batchTimer)
		// The transport is released and batches are flushed before the closed state and completion
		// events, so no data callback follows onComplete from this path.
		safeAbortTransport()
		flushBatch()
		setState(STATE_CLOSED)
		logEvent("complete:" + reason)
		val event = StreamCompleteEvent(
			connectionId = id,
			reason = reason,
			manuallyAborted = aborted,
			statusCode = lastStatusCode,
			reconnectCount = reconnectCount,
			lastEventId = lastEventId
		)
		options.onComplete?.invoke(event)
		options.complete?.invoke(event)
		// The service is notified last, after both completion callbacks.
		services.onClosed(id)
	}

	/** 校验配置：url scheme、协议、body 互斥、状态码范围、退避上下界 */
	private fun validate(): StreamFail? {
		val targetUrl = options.url
		if (targetUrl.length == 0 || (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://"))) {
			return createStreamFail(9098001, "url 必须是 http 或 https 地址", id, null)
		}
		if (
			streamProtocol != "sse" &&
			streamProtocol != "line" &&
			streamProtocol != "jsonl" &&
			streamProtocol != "raw"
		) {
			return createStreamFail(9098001, "protocol 必须是 sse / line / jsonl / raw", id, null)
		}
		val hasBodyText = options.bodyText != null
		val hasJsonBody = options.jsonBody != null
		if (hasBodyText && hasJsonBody) {
			return createStreamFail(9098001, "bodyText 与 jsonBody 互斥", id, null)
		}
		val policy = reconnectOptions.policy
		if (policy != null) {
			val retryable = policy.retryableStatusCodes
			val nonRetryable = policy.nonRetryableStatusCodes
			if ((retryable != null && !validStatusList(retryable)) || (nonRetryable != null && !validStatusList(nonRetryable))) {
				return createStreamFail(9098001, "retryableStatusCodes / nonRetryableStatusCodes 必须在 100-599 之间", id, null)
			}
		}
		// This check uses the values after clamping. Example: initialDelayMs 1000 with maxDelayMs
		// 500 fails, while a negative maxDelayMs falls back to 30000 and passes.
		if (reconnectOptions.maxDelayMs < reconnectOptions.initialDelayMs) {
			return createStreamFail(9098001, "maxDelayMs 不能小于 initialDelayMs", id, null)
		}
		return null
	}

	/** 状态码列表每个元素都必须是 100-599 的数字 */
	private fun validStatusList(list: UTSArray<Any>): Boolean {
		val len = list.length
		var i = 0
		while (i < len) {
			val item = list[i]
			// Unlike statusIn, any item that is not a number makes the whole list invalid.
			if (UTSAndroid.`typeof`(item) != "number") return false
			val code = item as Number
			if (code < 100 || code > 599) return false
			i += 1
		}
		return true
	}

	/** 大小写不敏感查找响应头值 */
	private fun findHeader(list: UTSArray<StreamHeader>, name: String): String? {
		// Returns the first match in list order. Names are compared in lower case.
		val target = name.toLowerCase()
		val count = list.length
		var index = 0
		while (index < count) {
			if (list[index].name.toLowerCase() == target) return list[index].value
			index += 1
		}
		return null
	}

	/** 值是否出现在列表中 */
	private fun contains(list: UTSArray<String>, value: String): Boolean {
		val count = list.length
		var index = 0
		while (index < count) {
			if (list[index] == value) return true
			index += 1
		}
		return false
	}

	/** 重置空闲计时器：有效字节（含注释/ping）到达即重置 */
	private fun scheduleIdleTimer() {
		// The old timer is always cancelled first, so each call pushes the idle deadline out to a
		// full idleTimeoutMs from now.
		cancelTimer(idleTimer)
		if (idleTimeoutMs <= 0) return
		idleTimer = services.schedule(idleTimeoutMs) {
			idleTimer = -1
			// The timeout fails only while the connection is still open, so a timer firing in
			// another state is ignored.
			if (_state == STATE_OPEN) {
				handleFailure(9098005, "连接超过 idleTimeoutMs 没有新字节", lastStatusCode)
			}
		}
	}

	/** 取消定时器（-1 表示未设置，跳过） */
	private fun cancelTimer(timer: Number) {
		if (numberEquals(timer, -1)) return
		services.cancel(timer)
	}

	/** 安全 abort 底层传输并丢弃引用（吞掉异常，避免终止路径再抛） */
	private fun safeAbortTransport() {
		// The reference is cleared even when abort throws, so the same transport is never aborted
		// twice.
		val current = transport
		if (current != null) {
			try {
				current.abort()
			} catch (_: Throwable) {
			}
			transport = null
		}
	}

	/** 记录一条生命周期事件（type@epochMs），最多保留最近 30 条 */
	private fun logEvent(type: String) {
		// Each entry looks like "open@1700" with the clock value. When a 31st entry is added, the
		// oldest is dropped so exactly the latest 30 remain.
		lifeEvents.push(type + "@" + services.now().toString(10))
		if (options.debug == true) console.log("[lucis-sse]", id, type)
		val total = lifeEvents.length
		if (total > 30) { // 只保留最近 30 条，诊断不无限长
			val kept = UTSArray<String>()
			var index = total - 30
			while (index < lifeEvents.length) {
				kept.push(lifeEvents[index])
				index += 1
			}
			lifeEvents = kept
		}
	}

	/** 导出诊断用：响应头名数组 JSON（只名不值） */
	private fun headerNamesJson(): String {
		val parts = UTSArray<String>()
		val count = lastOpenHeaders.length
		var index = 0
		while (index < count) {
			parts.push("\"" + escJson(lastOpenHeaders[index].name) + "\"")
			index += 1
		}
		return parts.join(",")
	}

	/** 导出诊断用：事件数组 JSON */
	private fun lifeEventsJson(): String {
		val parts = UTSArray<String>()
		val count = lifeEvents.length
		var index = 0
		while (index < count) {
			parts.push("\"" + escJson(lifeEvents[index]) + "\"")
			index += 1
		}
		return parts.join(",")
	}

	/** 诊断输出前剥去 query/hash，避免泄露签名密钥/token */
	private fun sanitizeUrl(targetUrl: String): String {
		// Everything from the first "?" is removed. A "#" is only looked for when there is no "?".
		val queryIndex = targetUrl.indexOf("?")
		if (queryIndex >= 0) return targetUrl.substring(0, queryIndex)
		val hashIndex = targetUrl.indexOf("#")
		if (hashIndex >= 0) return targetUrl.substring(0, hashIndex)
		return targetUrl
	}

	/** JSON 字符串转义：反斜杠、双引号、控制符（\n \r \t） */
	private fun escJson(value: String): String {
		// Only backslash, double quote, \n, \r and \t are escaped. Other characters are copied
		// unchanged.
		var result = ""
		val len = value.length
		var index = 0
		while (index < len) {
			val ch = value.charAt(index)
			result += when (ch) {
				"\\" -> "\\\\"
				"\"" -> "\\\""
				"\n" -> "\\n"
				"\r" -> "\\r"
				"\t" -> "\\t"
				else -> ch
			}
			index += 1
		}
		return result
	}

	/** 用平台时钟与计数派生 0~1 伪随机数（仅用于重连抖动） */
	private fun random01(): Number {
		// Mixes the clock with the reconnect and message counters, so two engines reconnecting at
		// the same millisecond with different counts get different jitter.
		val timestamp = services.now()
		val mixed = (timestamp % 0x7fffffff) + reconnectCount * 9301 + messageCount * 49297 + 1337
		val scrambled = (mixed * 1103515245 + 12345) % 0x7fffffff
		val bucket = scrambled % 100000
		return bucket / 100000
	}

	/** 启动：校验配置，失败终态 error，成功发起首次连接。全部走 StreamFail，不 throw。 */
	fun start() {
		// A configuration error is reported through onError and fail, then completes the
		// connection at once, and no transport is ever created.
		val validationError = validate()
		if (validationError != null) {
			emitError(validationError.errCode, validationError.errMsg)
			finish(errorReason(validationError.errCode))
			return
		}
		logEvent("start")
		beginAttempt()
	}

	companion object {
		/** 构造最终请求头列表：先 headers 对象，再按 headerList 合并（同名不区分大小写，后者覆盖） */
		fun buildHeaderList(options: ConnectStreamOptions): UTSArray<StreamHeader> {
			// Later entries replace earlier ones with the same name in any case. Example: headers
			// {"X-A": 1} then headerList [x-a: "2"] leaves a single header x-a: "2".
			var result = UTSArray<StreamHeader>()
			// The headers object's entries come first, each value as a string.
			options.headers?.toMap()?.forEach { (name, value) ->
				result = removeHeader(result, name)
				result.push(StreamHeader(name = name, value = if (value is Number) value.toString(10) else "" + value))
			}
			val headerList = options.headerList
			if (headerList != null) {
				val inputCount = headerList.length
				var index = 0
				while (index < inputCount) {
					val input = headerList[index]
					result = removeHeader(result, input.name)
					result.push(StreamHeader(name = input.name, value = input.value))
					index += 1
				}
			}
			return result
		}

		/** 请求体：纯文本 bodyText 优先，其次 jsonBody 序列化 */
		fun buildBodyText(options: ConnectStreamOptions): String {
			// When both body options are present, validate rejects the configuration. Otherwise
			// bodyText wins, and an empty string means no body text.
			val rawBody = options.bodyText
			if (rawBody != null) return rawBody
			if (options.jsonBody != null) {
				return JSON.stringify(options.jsonBody) ?: ""
			}
			return ""
		}

		/** 移除列表中指定名称的头 */
		fun removeHeader(list: UTSArray<StreamHeader>, name: String): UTSArray<StreamHeader> {
			// Returns a new list without any header of that name in any case, and leaves the input
			// list unchanged.
			val target = name.toLowerCase()
			val result = UTSArray<StreamHeader>()
			val count = list.length
			var index = 0
			while (index < count) {
				if (list[index].name.toLowerCase() != target) {
					result.push(list[index])
				}
				index += 1
			}
			return result
		}

		/** 将数值约束为正数，非法值返回 fallback */
		fun clampPositive(value: Number, fallback: Number): Number {
			// Example: 0 or NaN returns the fallback, and 5 returns 5.
			if (!isNaN(value) && value > 0) return value
			return fallback
		}

		/** 将数值约束为非负数，非法值返回 fallback */
		fun clampNonNegative(value: Number, fallback: Number): Number {
			if (!isNaN(value) && value >= 0) return value
			return fallback
		}

		/** 将数值下限约束，低于 min 时取 min，NaN 返回 fallback */
		fun clampMin(value: Number, min: Number, fallback: Number): Number {
			// Example: clampMin(0, 1, 16) returns 1 and clampMin(NaN, 1, 16) returns 16, so only
			// NaN reaches the fallback.
			if (isNaN(value)) return fallback
			if (value < min) return min
			return value
		}

		/** 将数值约束到 0~1，非法值返回 fallback */
		fun clampRange01(value: Number, fallback: Number): Number {
			// Negative values, including the -1 used for a missing value, return the fallback, and
			// values above 1 become 1.
			if (isNaN(value) || value < 0) return fallback
			if (value > 1) return 1
			return value
		}
	}
}
