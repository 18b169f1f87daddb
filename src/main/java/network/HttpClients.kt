package network

import okhttp3.OkHttpClient

/**
 * Holds the app's one shared OkHttpClient; null until YoModelHelper.initNetworking() sets it.
 */
object HttpClients {
    private var client: OkHttpClient? = null

    fun getClient(): OkHttpClient? = client

    fun setOkHttpClient(value: OkHttpClient) {
        client = value
    }

    // The flag's meaning is shown by no caller (the only one passes false): a plain builder.
    fun createBuilder(flag: Boolean): OkHttpClient.Builder = OkHttpClient.Builder()
}
