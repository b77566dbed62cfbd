package pellevan.saykit.a

// Total memory is reported once per tracker, free memory on every call (both in megabytes).
suspend fun MemoryTracker.reportMemory() {
    // The flag is set before tracking, so total memory is sent at most once, even if tracking
    // fails.
    if (!totalMemoryReported) {
        totalMemoryReported = true

        // Bytes to megabytes, where 1048576 = 1024 * 1024. For example, 4294967296 bytes gives
        // 4096.
        val total = dependencies.memoryInfo.deviceInfo.systemInfo.calculateRam().total / 1048576

        dependencies.analytics.trackEvent(
            eventName = "total_memory",
            value = total.toInt(),
        )
    }

    dependencies.analytics.trackEvent(
        eventName = "free_memory",
        value = dependencies.memoryInfo.freeMemory(),
    )
}
