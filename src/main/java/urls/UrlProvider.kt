package urls

import com.telkomsigma.mobilecloudbisnis.BuildConfig

/**
 * The backend's address, handed to the libraries and the app's own clients. It is a setting: the
 * system property backend.url when given (the start command and the tests set it), else
 * BuildConfig.SERVER_URL. Always the host root, without a trailing slash.
 */
object UrlProvider {
    @JvmStatic
    fun getBaseUrl(): String =
        System.getProperty("backend.url", BuildConfig.SERVER_URL).trimEnd('/')
}
