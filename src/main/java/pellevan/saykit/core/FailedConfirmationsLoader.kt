package pellevan.saykit.core

class FailedConfirmationsLoader(
    private val instance: PurchaseStorage
) {
    /**
     * Logs the call and queries all stored failed confirmations.
     *
     * @return The list of all [FailedConfirmation] records.
     */
    suspend fun run(): List<FailedConfirmation> {
        Log.log(instance.dependencies.logger, "BillingStorage", "getFailedConfirmations", null)
        // Returns the DAO result unfiltered; the log line is written first, even if the query
        // throws.
        return instance.dependencies.dao.queryAll()
    }
}
