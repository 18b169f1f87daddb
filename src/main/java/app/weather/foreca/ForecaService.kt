/*
 * Retrofit calls for the radar server: a form-encoded login and a tile fetch. Each gives an
 * unexecuted Call whose raw body the caller reads.
 */
package app.weather.foreca

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** The radar server's two endpoints; both answer with the raw body. */
interface ForecaService {
    /**
     * The login and password are sent as the "user" and "password" form fields in the body.
     */
    @FormUrlEncoded
    @POST("authorize/token")
    fun authenticate(@Field("user") login: String, @Field("password") password: String): Call<ResponseBody>

    /**
     * The five path values fill the URL in z, x, y, time, layer order.
     */
    @GET("map/tile/{z}/{x}/{y}/{time}/{layer}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("layer") modelId: Int,
        @Header("Authorization") auth: String
    ): Call<ResponseBody>
}
