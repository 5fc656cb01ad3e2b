/*
 * Builds the membership and product Retrofit service clients and keeps them in two lateinit
 * properties for the rest of the remote layer. init must run before MEMBERSHIP or PRODUCT is read;
 * reading either earlier throws UninitializedPropertyAccessException. Each service gets its own
 * OkHttp client with logging and timeouts, and baseUrl picks between the configured server URL and
 * the local-port system property.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object Api {
  lateinit var MEMBERSHIP: MembershipApiService
  lateinit var PRODUCT: ProductApiService

  /**
   * Setting: a port given in this system property points both services at http://127.0.0.1:<port>
   * (a server on this machine); without it the URLs of the config stand.
   */
  const val LOCAL_PORT_PROPERTY = "membership.localPort"

  private fun baseUrl(server: Config.Server): String =
    System.getProperty(LOCAL_PORT_PROPERTY)?.let { "http://127.0.0.1:${it.trim().toInt()}" } ?: server.url

  fun init(config: Config) {
    // Calling init again replaces both services with newly built ones.
    MEMBERSHIP = createBaseRetrofitBuilder(config)
      .baseUrl(baseUrl(config.membershipServer))
      .build()
      .create(MembershipApiService::class.java)
    PRODUCT = createBaseRetrofitBuilder(config)
      .baseUrl(baseUrl(config.productServer))
      .build()
      .create(ProductApiService::class.java)
  }

  // Both services share the product server's timeout settings.
  private fun createBaseRetrofitBuilder(config: Config): Retrofit.Builder {
    return Retrofit.Builder()
      .client(OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
          // BASIC logs only request and response lines, not headers or bodies.
          level = HttpLoggingInterceptor.Level.BASIC
        })
        .connectTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
        .readTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
        .build()
      )
      .addConverterFactory(GsonConverterFactory.create())
  }
}
