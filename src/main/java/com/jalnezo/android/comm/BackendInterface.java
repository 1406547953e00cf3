package com.jalnezo.android.comm;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface BackendInterface {
	
	/**
	 * Declared in an interface, so it is implicitly public static final. No endpoint annotation
	 * here refers to it.
	 */
	String DERMOSCOPIC = "micro";
	
	// This interface maps endpoints of the server to methods, as an adapter. The interface methods
	// can be called by the client in a "synchronous" or an "asynchronous" manner. Call objects
	// returned by the methods can be either executed now or be enqueued for asynchronous execution.
	
	/**
	 * Service for uploading an image for classification
	 * @param authToken Authentication token
	 * @return Classification results and error status
	 */
	@POST("image")
	Call<ImagePredictionDto> uploadImage(@Body RequestBody image,@Header("X-Auth-Token") String authToken);
	
	/**
	 * Authenticates the user by an ID token
	 * @param idToken ID token as issued at the client
	 * @return Authentication token for further service calls
	 */
	@POST("auth")
	Call<String> auth(@Body String idToken);
	
	/**
	 * Return an hourly list of maximum UV indices
	 * @param lat Latitude defining location
	 * @param lon Longitude defining location
	 * @return Hourly list of maximum UV indices
	 */
	@GET("hourlyuvdatafortoday")
	Call<List<Float>> getUvIndexes(@Query("lat") double lat, @Query("lon") double lon);
	
	/**
	 * Sends the subscriber's contact info
	 * @param dhSubscriberInfo Contact info
	 * @param authToken Authentication token
	 * @return No body
	 */
	@PUT("subscriberinfo")
	Call<Void> setSubscriberInfo(@Body SubscriberInfoDto dhSubscriberInfo, @Header("X-Auth-Token") String authToken);
	
	/**
	 * Service for uploading an image for classification
	 * @param image Image to classify
	 * @param purchaseToken Android purchase token
	 * @param authToken Authentication token
	 * @return Classification results and error status
	 */
	@POST("v3/images")
	Call<ImagePredictionDto> uploadImagesV3(@Body RequestBody image, @Header("X-Purchase-Token") String purchaseToken, @Header("X-Auth-Token") String authToken);
	
	/**
	 * Service for uploading an image for classification
	 * @param image Image to classify
	 * @param purchaseToken Android purchase token
	 * @param authToken Authentication token
	 * @param imageType Type of image
	 * @return Classification results and error status
	 */
	@POST("v3/images")
	Call<ImagePredictionDto> uploadImagesV3(@Body RequestBody image, @Header("X-Purchase-Token") String purchaseToken, @Header("X-Auth-Token") String authToken, @Header("X-Image-Type") String imageType);
	
	/**
	 * Service for uploading an image for classification
	 * @param image Image to upload
	 * @param authToken Authentication token
	 * @param imageType Type of image to be uploaded
	 * @return Classification results and error status
	 */
	@POST("image")
	Call<ImagePredictionDto> uploadDermoscopicImage(@Body RequestBody image, @Header("X-Auth-Token") String authToken, @Header("X-Image-Type") String imageType);
	
}
