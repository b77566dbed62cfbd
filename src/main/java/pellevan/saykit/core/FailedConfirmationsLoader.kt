package pellevan.saykit.core

class FailedConfirmationsLoader(
    private val storage: PurchaseStorage
) {
    /**
     * Logs the call and queries all stored failed confirmations.
     *
     * @return The list of all [FailedConfirmation] records.
     */
    suspend fun run(): List<FailedConfirmation> {
        Log.log(storage.dependencies.logger, "BillingStorage", "getFailedConfirmations", null)
        // Returns the DAO result unfiltered; the log line is written first, even if the query
        // throws.
        return storage.dependencies.dao.queryAll()
    }
}
