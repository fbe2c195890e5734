/*
 * Declares, as a Retrofit interface, the Microsoft Graph calls the OneDrive code issues: drive,
 * user and site lookups, item lookups by id or by path, child and shared listings, delta queries,
 * item create, update, copy and delete, and file uploads. Each method only builds a Call, and the
 * caller decides when to execute it. ODConnection supplies the base URL, the auth headers and Gson
 * conversion. Drive and item ids go in as @Path values, and most lookups trim the response with a
 * select list.
 */
package com.cylenex.onedrive

import com.cylenex.onedrive.model.Children
import com.cylenex.onedrive.model.Delta
import com.cylenex.onedrive.model.Drive
import com.cylenex.onedrive.model.Drives
import com.cylenex.onedrive.model.Item
import com.cylenex.onedrive.model.Sites
import com.cylenex.onedrive.model.UploadSession
import com.cylenex.onedrive.model.UploadSessionParams
import com.cylenex.onedrive.model.User

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IOneDriveService {
    @GET("me/drive")
    @Headers("Accept: application/json")
    fun getMyDrive(): Call<Drive?>

    /**
     * The select list limits the returned item to the listed fields, and the two download URL
     * annotations ask Graph to include a link for fetching the file content.
     */
    @GET("drives/{drive-id}/root?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl,@microsoft.graph.downloadUrl")
    @Headers("Accept: application/json")
    fun getRootItem(@Path("drive-id") driveId: String?): Call<Item?>

    /**
     * The empty search term with top=200 asks for sites in pages of at most 200 entries.
     */
    @GET("sites?search=&top=200")
    @Headers("Accept: application/json")
    fun listSites(): Call<Sites?>

    @GET("sites/{site-id}/drives?top=200")
    @Headers("Accept: application/json")
    fun listSiteDrives(@Path("site-id") siteId: String?): Call<Drives?>

    @GET("me")
    @Headers("Accept: application/json")
    fun getCurrentUser(): Call<User?>

    /**
     * Path-based addressing puts the item path after a colon that follows the folder id, so Graph
     * resolves the path relative to that folder instead of looking the item up by id.
     */
    @GET("drives/{drive-id}/items/{folder-id}:{item-path}?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl,@microsoft.graph.downloadUrl")
    @Headers("Accept: application/json")
    fun getItemByPath(@Path("drive-id") driveId: String?, @Path("folder-id") folderId: String?, @Path("item-path") itemPath: String?): Call<Item?>

    /**
     * Works like getItemByPath, but the path is resolved from the drive root instead of from a
     * folder.
     */
    @GET("drives/{drive-id}/root:{item-path}?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl,@microsoft.graph.downloadUrl")
    @Headers("Accept: application/json")
    fun getRootItemByPath(@Path("drive-id") driveId: String?, @Path("item-path") itemPath: String?): Call<Item?>

    /**
     * Unlike the single-item lookups, this listing and the shared listing below leave out the
     * download URL fields, and top=200 caps each page.
     */
    @GET("drives/{drive-id}/items/{folder-id}/children?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime&top=200")
    @Headers("Accept: application/json")
    fun listChildren(@Path("drive-id") driveId: String?, @Path("folder-id") folderId: String?): Call<Children?>

    @GET("me/drive/sharedWithMe?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime&top=200")
    @Headers("Accept: application/json")
    fun listSharedWithMe(): Call<Children?>

    /**
     * The body is not parsed into a model, so the caller learns only the status of the request.
     * The Item body describes the copy target.
     */
    @POST("drives/{drive-id}/items/{item-id}/copy")
    @Headers("Accept: application/json")
    fun copyItem(@Path("drive-id") driveId: String?, @Path("item-id") itemId: String?, @Body item: Item?): Call<Void?>

    @POST("drives/{drive-id}/items/{parent-id}/children")
    @Headers("Accept: application/json")
    fun createChildItem(@Path("drive-id") driveId: String?, @Path("parent-id") parentItemId: String?, @Body item: Item?): Call<Item?>

    @PATCH("drives/{drive-id}/items/{item-id}")
    @Headers("Accept: application/json")
    fun updateItem(@Path("drive-id") driveId: String?, @Path("item-id") itemId: String?, @Body item: Item?): Call<Item?>

    /**
     * The delta calls send no Accept header, unlike most calls here, and top=200 caps each page of
     * changes.
     */
    @GET("drives/{drive-id}/root/delta?top=200")
    fun getRootDelta(@Path("drive-id") driveId: String?): Call<Delta?>

    @GET("drives/{drive-id}/items/{item-id}/delta?top=200")
    fun getItemDelta(@Path("drive-id") driveId: String?, @Path("item-id") itemId: String?): Call<Delta?>

    @DELETE("drives/{drive-id}/items/{item-id}")
    fun deleteItem(@Path("drive-id") driveId: String?, @Path("item-id") itemId: String?): Call<Void?>

    /**
     * This is a separate permanentDelete action sent as a POST, unlike the plain DELETE above.
     */
    @POST("drives/{drive-id}/items/{item-id}/permanentDelete")
    @Headers("Accept: application/json")
    fun permanentDeleteItem(@Path("drive-id") driveId: String?, @Path("item-id") itemId: String?): Call<Void?>

    /**
     * The :/name:/ form addresses a child of the folder by file name. This call returns a session
     * for a chunked upload, while uploadFileContent below sends the whole body in one PUT.
     */
    @POST("drives/{drive-id}/items/{folder-id}:/{file-name}:/createUploadSession")
    fun createUploadSession(@Path("drive-id") driveId: String?, @Path("folder-id") folderId: String?, @Path("file-name") fileName: String?, @Body params: UploadSessionParams?): Call<UploadSession?>

    @PUT("drives/{drive-id}/items/{folder-id}:/{file-name}:/content")
    fun uploadFileContent(@Path("drive-id") driveId: String?, @Path("folder-id") folderId: String?, @Path("file-name") fileName: String?, @Body fileContent: RequestBody?): Call<Item?>
}
