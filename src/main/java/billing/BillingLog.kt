package billing

/**
 * Its class name is the log tag and the name of the SharedPreferences file of the billing code.
 */
class BillingLog
