/*
 * A Retrofit interface for OneDrive REST calls: upload, item lookup, folder creation, update,
 * delete, drive info, child listing, delta and upload sessions. Most operations come in two forms.
 * One addresses a drive by id ("drives/{drive-id}/items/..."), and the other addresses a path
 * under the root of the default drive ("drive/root:{path}"). In the path templates the value
 * follows "root:" directly, so callers pass a path with a leading slash. Each method only builds a
 * Call, and nothing is sent until that Call is executed or enqueued.
 */
package com.microsoft.onedriveaccess;

import com.thirdparty.lib.DeltaCollection;
import com.thirdparty.lib.Drive;
import com.thirdparty.lib.DriveItem;
import com.thirdparty.lib.ItemCollection;
import com.thirdparty.lib.UploadSession;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IOneDriveService {

    // Upload file content into a folder of a drive.
    @PUT("drives/{drive-id}/items/{folder-id}:/{file-name}:/content")
    Call<DriveItem> uploadItem(
            @Path("drive-id") String driveId,
            @Path("folder-id") String folderId,
            @Path("file-name") String fileName,
            @Body RequestBody file);

    // Upload file content to a path.
    @PUT("drive/root:{file-path}:/content")
    Call<DriveItem> uploadItem(
            @Path("file-path") String filePath,
            @Body RequestBody file);

    // Get a oneDrive item for a path (item or folder) of a drive
    // like => /Path/To/My File.txt
    @GET("drives/{drive-id}/root:{item-path}?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl")
    @Headers("Accept: application/json")
    Call<DriveItem> getItem(
            @Path("drive-id") String driveId,
            @Path("item-path") String path);

    // Get a oneDrive item for a path (item or folder) relative to a folder of a drive
    // like => /Path/To/My File.txt
    @GET("drives/{drive-id}/items/{folder-id}:{item-path}?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl")
    @Headers("Accept: application/json")
    Call<DriveItem> getItem(
            @Path("drive-id") String driveId,
            @Path("folder-id") String folderId,
            @Path("item-path") String path);

    // Get a oneDrive item for a path (item or folder)
    // GET / drive / root:/ {item-path}
    // like => /Path/To/My File.txt
    @GET("drive/root:{item-path}?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime,@content.downloadUrl")
    @Headers("Accept: application/json")
    Call<DriveItem> getItem(@Path("item-path") String path);

    // Create folder in oneDrive.
    // POST / drives / {drive-id} / items / {parent-id} / children
    @POST("drives/{drive-id}/items/{parent-id}/children")
    @Headers("Accept: application/json")
    Call<DriveItem> createFolder(
            @Path("drive-id") String driveId,
            @Path("parent-id") String parentId,
            @Body DriveItem fileInfo);

    /**
     * The path form of createFolder: the folder goes under the folder at parentPath, described by
     * the DriveItem body.
     */
    @POST("drive/root:{parent-path}:/children")
    @Headers("Accept: application/json")
    Call<DriveItem> createFolder(
            @Path("parent-path") String parentPath,
            @Body DriveItem fileInfo);

    /**
     * PATCH sends the DriveItem body to change properties of the item named by its id.
     */
    @Headers("Accept: application/json")
    @PATCH("drives/{drive-id}/items/{item-id}")
    Call<DriveItem> updateItemId(
            @Path("drive-id") String driveId,
            @Path("item-id") String id,
            @Body DriveItem fileInfo);

    /**
     * Although the parameter is named id, it fills item-path, so it takes a path from the drive
     * root.
     */
    @Headers("Accept: application/json")
    @PATCH("drive/root:{item-path}")
    Call<DriveItem> updateItemPath(
            @Path("item-path") String id,
            @Body DriveItem fileInfo);

    /**
     * The Void type means the response body is not parsed.
     */
    @DELETE("drive/items/{item-id}/")
    Call<Void> deleteItemId(
            @Path("item-id") String id);

    @DELETE("drive/root:{item-path}")
    Call<Void> deleteItemPath(
            @Path("item-path") String path);

    /**
     * Reads the default drive resource at "drive", with no id or path.
     */
    @Headers(value = { "Accept: application/json"})
    @GET("drive")
    Call<Drive> getDrive();

    @GET("drives/{drive-id}/items/{folder-id}:{item-path}:/children?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime&top=200")
    @Headers("Accept: application/json")
    Call<ItemCollection> getItemChildren(
            @Path("drive-id") String driveId,
            @Path("folder-id") String folderId,
            @Path("item-path") String path);

    /**
     * The same child listing, addressed by a path from the root of the default drive.
     */
    @GET("drive/root:{item-path}:/children?select=id,name,parentReference,remoteItem,folder,file,fileSystemInfo,size,lastModifiedDateTime&top=200")
    @Headers("Accept: application/json")
    Call<ItemCollection> getItemChildren(@Path("item-path") String path);

    /**
     * Starts a delta enumeration for an item by id, with no token and at most 200 entries per
     * response.
     */
    @GET("drive/items/{item-id}/view.delta?top=200")
    Call<DeltaCollection> getDeltaById(@Path("item-id") String itemId);

    @GET("drive/root:{item-path}:/view.delta?top=200")
    Call<DeltaCollection> getDeltaByPath(@Path("item-path") String itemPath);

    /**
     * Passing deltaToken adds it as the token query parameter, continuing an enumeration rather
     * than starting a new one.
     */
    @GET("drive/items/{item-id}/view.delta?top=200")
    Call<DeltaCollection> getDeltaById(
            @Path("item-id") String itemId,
            @Query("token") String deltaToken);

    @GET("drive/root:{item-path}:/view.delta?top=200")
    Call<DeltaCollection> getDeltaByPath(
            @Path("item-path") String itemPath,
            @Query("token") String deltaToken);

    /**
     * Opens an upload session for the file at a path from the drive root, as an alternative to the
     * single PUT uploadItem.
     */
    @POST("drive/root:{item-path}:/upload.createSession")
    Call<UploadSession> createUploadSession(
            @Path("item-path") String itemPath);

    /**
     * Opens an upload session for a file name inside a folder of a given drive, matching the id
     * form of uploadItem.
     */
    @POST("drives/{drive-id}/items/{folder-id}:/{file-name}:/upload.createSession")
    Call<UploadSession> createUploadSession(
            @Path("drive-id") String driveId,
            @Path("folder-id") String folderId,
            @Path("file-name") String fileName);
}
