package com.cylenex.autosync.sync;

import com.cylenex.autosync.history.SyncEventDb;
import com.cylenex.autosync.sync.remote.AuthRemoteException;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.sync.remote.RemoteConnection;
import com.cylenex.autosync.sync.remote.RemoteEntry;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.autosync.sync.remote.UserCancelException;
import com.cylenex.autosync.synclog.SyncLog;
import com.cylenex.autosync.util.AppUtils;
import com.cylenex.autosync.util.DocFile;
import com.cylenex.logging.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Walks one folder pair: lists the local folder and the remote folder, compares every name with
 * the record of the last sync in the pair's SyncItemDb, and uploads, downloads or deletes as the
 * pair's SyncMethod says. Subfolders are walked the same way.
 *
 * Change detection: a file counts as changed on a side when it has no record yet, or when
 * SyncItem.hasLocalChanged / hasRemoteChanged say so.
 * <ul>
 * <li>TWO_WAY: new or changed on one side goes to the other. Deleted on one side and unchanged on
 * the other is deleted there (once waitBeforeDelete has passed since its last sync); changed on the
 * other side, it is copied back. Changed on both sides: equal size and time count as the same
 * file, otherwise the copy with the newer modification time wins.</li>
 * <li>UPLOAD_ONLY: new or changed local files are uploaded; nothing is deleted or downloaded.</li>
 * <li>UPLOAD_MIRROR: the remote folder is made equal to the local one (uploads, and remote files
 * that are not local are deleted).</li>
 * <li>UPLOAD_THEN_DELETE: local files are uploaded, then deleted locally once waitBeforeDelete has
 * passed since the upload.</li>
 * <li>DOWNLOAD_ONLY, DOWNLOAD_MIRROR, DOWNLOAD_THEN_DELETE: the same in the other direction.</li>
 * </ul>
 * Files that the pair's filters exclude (patterns, hidden files, size limits) are left alone on
 * both sides. Transfers are shown through Transfer, results are written to SyncItemDb, counted in
 * SyncCounters and logged as sync events.
 */
public class FolderSync {
    // Sync event types, as SyncEventViewHolder shows them.
    static final int EVENT_WARNING = 101;
    static final int EVENT_ERROR = 102;
    static final int EVENT_DOWNLOADED_NEW = 401;
    static final int EVENT_DOWNLOADED_CHANGED = 402;
    static final int EVENT_UPLOADED = 501;
    static final int EVENT_REMOTE_DELETED = 601;
    static final int EVENT_LOCAL_DELETED = 602;
    static final int EVENT_CONFLICT_KEPT_LOCAL = 712;
    static final int EVENT_CONFLICT_KEPT_REMOTE = 732;

    private final FolderPair folderPair;
    private final SyncItemDb db;
    private final SyncLog syncLog;
    private final RemoteConnection connection;
    private final SyncMethod syncMethod;
    private final RemoteAccount remoteAccount;

    public FolderSync(FolderPair folderPair, SyncItemDb db, SyncLog syncLog, RemoteConnection connection) {
        this.folderPair = folderPair;
        this.db = db;
        this.syncLog = syncLog;
        this.connection = connection;
        this.syncMethod = folderPair.getSyncMethod();
        this.remoteAccount = folderPair.getRemoteAccount();
    }

    /**
     * Syncs the whole pair, from its local root folder and its remote root folder down.
     */
    public void syncFolders(String localRoot, String remoteRoot) throws Exception {
        DocFile localDir = new DocFile(localRoot);
        RemoteEntry remoteDir = connection.findEntry(remoteRoot);
        if (remoteDir == null) {
            throw new RemoteException("Remote folder not found: " + remoteRoot);
        }
        L.info("Sync folder pair {} <=> {} ({})", localDir.getPath2(), remoteRoot, syncMethod);
        syncFolder(new Folder(null, localDir.getPath2(), localDir.exists(), remoteRoot, remoteDir));
    }

    /**
     * Syncs one local file of the pair (instant upload): the file and its remote counterpart are
     * handled as in a full walk.
     */
    public void syncFile(DocFile file) throws Exception {
        String relativePath = folderPair.getRelativeLocalPath(file.getPath2());
        if (relativePath == null || relativePath.isEmpty()) return;
        Folder parent = folderFor(file.getParent2());
        if (parent == null) return;
        RemoteEntry remote = parent.remoteEntry == null ? null
                : connection.findEntry(join(parent.remotePath, file.getName3()));
        if (file.exists() || remote != null) syncEntry(parent, file.exists() ? file : null, remote);
    }

    /**
     * Syncs one local folder of the pair and everything below it (instant upload).
     */
    public void syncDirectory(DocFile dir) throws Exception {
        Folder folder = folderFor(dir.getPath2());
        if (folder == null) return;
        if (folder.remoteEntry == null && folder.parent != null && syncMethod.includesUpload()) {
            folder.ensureRemote();
        }
        syncFolder(folder);
    }

    /**
     * Builds the chain of folders from the pair's root down to the given local folder, looking up
     * each remote folder. Returns null for a folder outside the pair.
     */
    private Folder folderFor(String localDirPath) throws Exception {
        String relativePath = folderPair.getRelativeLocalPath(localDirPath);
        if (relativePath == null) return null;
        String remoteRoot = folderPair.getRemoteFolder();
        DocFile rootDir = new DocFile(folderPair.getLocalFolder());
        Folder folder = new Folder(null, rootDir.getPath2(), rootDir.exists(), remoteRoot, connection.findEntry(remoteRoot));
        for (String part : relativePath.split("/")) {
            if (part.isEmpty()) continue;
            String localPath = join(folder.localPath, part);
            String remotePath = join(folder.remotePath, part);
            RemoteEntry remoteEntry = folder.remoteEntry == null ? null : connection.findEntry(remotePath);
            folder = new Folder(folder, localPath, new DocFile(localPath).exists(), remotePath, remoteEntry);
        }
        return folder;
    }

    //region Walk

    private void syncFolder(Folder folder) throws Exception {
        checkCancelled();
        L.debug("Sync folder {} <=> {}", folder.localPath, folder.remotePath);

        List<DocFile> locals = listLocal(folder);
        List<RemoteEntry> remotes = listRemote(folder);

        Map<String, DocFile> localByKey = new LinkedHashMap<>();
        for (DocFile file : locals) {
            String key = key(file.getName3());
            if (localByKey.containsKey(key)) {
                L.warn("Local name {} differs from another only by case, skip", file.getPath2());
                continue;
            }
            localByKey.put(key, file);
        }
        Map<String, RemoteEntry> remoteByKey = new LinkedHashMap<>();
        for (RemoteEntry entry : remotes) {
            String key = key(entry.getName());
            if (remoteByKey.containsKey(key)) {
                L.warn("Remote name {} differs from another only by case, skip", join(folder.remotePath, entry.getName()));
                continue;
            }
            remoteByKey.put(key, entry);
        }

        // Files first, then the subfolders.
        Set<String> keys = new LinkedHashSet<>(localByKey.keySet());
        keys.addAll(remoteByKey.keySet());
        List<String> folderKeys = new ArrayList<>();
        for (String key : keys) {
            DocFile local = localByKey.get(key);
            RemoteEntry remote = remoteByKey.get(key);
            if ((local != null && local.isDirectory()) || (remote != null && remote.isFolder())) {
                folderKeys.add(key);
            } else {
                syncEntry(folder, local, remote);
            }
        }
        for (String key : folderKeys) {
            syncEntry(folder, localByKey.get(key), remoteByKey.get(key));
        }

        db.removeOrphans(dbPath(folder.localPath), dbPath(folder.remotePath), locals, remotes);
    }

    private void syncEntry(Folder folder, DocFile local, RemoteEntry remote) throws Exception {
        checkCancelled();
        String name = local != null ? local.getName3() : remote.getName();
        // The folder id marker that SyncItemDb keeps in the local root is never synced.
        if (SyncItemDb.Companion.getFolderMarkerName().equalsIgnoreCase(name)) return;

        boolean localIsDir = local != null && local.isDirectory();
        boolean remoteIsDir = remote != null && remote.isFolder();
        String localPath = local != null ? local.getPath2() : join(folder.localPath, remote.getName());
        String remotePath = join(folder.remotePath, remote != null ? remote.getName() : local.getName3());

        if (local != null && remote != null && localIsDir != remoteIsDir) {
            String message = "A file and a folder have the same name: " + localPath + " <=> " + remotePath;
            L.warn(message);
            reportError(localPath, remotePath, message);
            return;
        }

        // An excluded name stays put on both sides.
        if (local != null && !isLocalSyncable(local, localIsDir)) return;
        if (remote != null && !isRemoteSyncable(remote, remoteIsDir, localPath, remotePath)) return;

        SyncItem item = findItem(folder, local, remote);
        try {
            if (localIsDir || remoteIsDir) {
                syncSubfolder(folder, local, remote, item, localPath, remotePath);
            } else {
                syncFileEntry(folder, local, remote, item, localPath, remotePath);
            }
        }
        catch (Exception ex) {
            if (isFatal(ex)) throw ex;
            L.warn("Can't sync {} <=> {}", localPath, remotePath, ex);
            reportError(localPath, remotePath, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    private void syncFileEntry(Folder folder, DocFile local, RemoteEntry remote, SyncItem item,
                               String localPath, String remotePath) throws Exception {
        boolean hasLocal = local != null;
        boolean hasRemote = remote != null;
        boolean hasItem = item != null;
        // A file with no record counts as changed.
        boolean localChanged = hasLocal && (!hasItem || item.hasLocalChanged(local));
        boolean remoteChanged = hasRemote && (!hasItem || item.hasRemoteChanged(remote));

        switch (syncMethod) {
            case TWO_WAY:
                if (hasLocal && hasRemote) {
                    if (!hasItem || (localChanged && remoteChanged)) {
                        resolveConflict(folder, local, remote, item, hasItem);
                    } else if (localChanged) {
                        upload(folder, local, remote, item);
                    } else if (remoteChanged) {
                        download(folder, remote, local, item);
                    }
                } else if (hasLocal) {
                    // Missing remotely: new locally, or deleted remotely.
                    if (localChanged) {
                        upload(folder, local, null, item);
                    } else if (isDeleteDue(item)) {
                        deleteLocal(local, remotePath);
                        db.deleteItem(item);
                    }
                } else {
                    if (remoteChanged) {
                        download(folder, remote, null, item);
                    } else if (isDeleteDue(item)) {
                        deleteRemote(remotePath, localPath, remote.getSize());
                        db.deleteItem(item);
                    }
                }
                break;

            case UPLOAD_ONLY:
                if (!hasLocal) break;
                if (hasRemote && !hasItem && isSameFile(local, remote)) {
                    saveItem(null, folder, local, remote);
                } else if (localChanged) {
                    upload(folder, local, remote, item);
                }
                break;

            case UPLOAD_MIRROR:
                if (hasLocal) {
                    if (hasRemote && !hasItem && isSameFile(local, remote)) {
                        saveItem(null, folder, local, remote);
                    } else if (localChanged || !hasRemote || remoteChanged) {
                        upload(folder, local, remote, item);
                    }
                } else {
                    deleteRemote(remotePath, localPath, remote.getSize());
                    if (hasItem) db.deleteItem(item);
                }
                break;

            case UPLOAD_THEN_DELETE:
                if (!hasLocal) break;
                if (hasRemote && !hasItem && isSameFile(local, remote)) {
                    item = saveItem(null, folder, local, remote);
                } else if (localChanged) {
                    item = upload(folder, local, remote, item);
                } else if (!hasRemote) {
                    // The uploaded copy is gone; the local file is kept.
                    break;
                }
                // The record is kept, so the remote copy is not taken for a new remote file.
                if (isDeleteDue(item)) {
                    deleteLocal(new DocFile(localPath), remotePath);
                }
                break;

            case DOWNLOAD_ONLY:
                if (!hasRemote) break;
                if (hasLocal && !hasItem && isSameFile(local, remote)) {
                    saveItem(null, folder, local, remote);
                } else if (remoteChanged) {
                    download(folder, remote, local, item);
                }
                break;

            case DOWNLOAD_MIRROR:
                if (hasRemote) {
                    if (hasLocal && !hasItem && isSameFile(local, remote)) {
                        saveItem(null, folder, local, remote);
                    } else if (remoteChanged || !hasLocal || localChanged) {
                        download(folder, remote, local, item);
                    }
                } else {
                    deleteLocal(local, remotePath);
                    if (hasItem) db.deleteItem(item);
                }
                break;

            case DOWNLOAD_THEN_DELETE:
                if (!hasRemote) break;
                if (hasLocal && !hasItem && isSameFile(local, remote)) {
                    item = saveItem(null, folder, local, remote);
                } else if (remoteChanged) {
                    item = download(folder, remote, local, item);
                } else if (!hasLocal) {
                    // The downloaded copy is gone; the remote file is kept.
                    break;
                }
                if (isDeleteDue(item)) {
                    deleteRemote(remotePath, localPath, remote.getSize());
                }
                break;
        }
    }

    /**
     * Both copies exist and both changed since the last sync (or there is no record yet): equal
     * size and modification time (within 2 s) count as the same file, otherwise the newer copy
     * wins.
     */
    private void resolveConflict(Folder folder, DocFile local, RemoteEntry remote, SyncItem item, boolean hasItem) throws Exception {
        if (isSameFile(local, remote)) {
            saveItem(item, folder, local, remote);
            return;
        }
        String remotePath = join(folder.remotePath, remote.getName());
        if (local.getLastModified() > remote.getModifiedTime()) {
            L.info("Changed on both sides, the local copy is newer: {}", local.getPath2());
            logEvent(EVENT_CONFLICT_KEPT_LOCAL, local.getPath2(), remotePath, local.getLength(), "Changed on both sides, kept the newer local copy");
            upload(folder, local, remote, item);
        } else {
            L.info("Changed on both sides, the remote copy is newer: {}", remotePath);
            logEvent(EVENT_CONFLICT_KEPT_REMOTE, local.getPath2(), remotePath, remote.getSize(), "Changed on both sides, kept the newer remote copy");
            download(folder, remote, local, item);
        }
    }

    private void syncSubfolder(Folder folder, DocFile local, RemoteEntry remote, SyncItem item,
                               String localPath, String remotePath) throws Exception {
        boolean hasLocal = local != null;
        boolean hasRemote = remote != null;
        boolean hasItem = item != null;
        // deleting: the folder was deleted on the missing side; its files go there too.
        boolean deleting = false;
        boolean createMissing = false;

        switch (syncMethod) {
            case TWO_WAY:
                if (!hasLocal || !hasRemote) {
                    if (hasItem) deleting = true;
                    else createMissing = true;
                }
                break;
            case UPLOAD_ONLY:
            case UPLOAD_THEN_DELETE:
                if (!hasLocal) return;
                if (!hasRemote && !hasItem) createMissing = true;
                break;
            case UPLOAD_MIRROR:
                if (!hasLocal) deleting = true;
                else if (!hasRemote) createMissing = true;
                break;
            case DOWNLOAD_ONLY:
            case DOWNLOAD_THEN_DELETE:
                if (!hasRemote) return;
                if (!hasLocal && !hasItem) createMissing = true;
                break;
            case DOWNLOAD_MIRROR:
                if (!hasRemote) deleting = true;
                else if (!hasLocal) createMissing = true;
                break;
        }

        Folder child = new Folder(folder, localPath, hasLocal, remotePath, remote);
        if (createMissing) {
            if (hasLocal) child.ensureRemote();
            else child.ensureLocal();
        }

        syncFolder(child);

        if (deleting) {
            // The remaining side goes once it is empty, unless a changed file brought the other
            // side back.
            if (hasLocal && child.remoteEntry == null && isLocalEmpty(child)) {
                deleteLocal(new DocFile(localPath), remotePath);
                child.localExists = false;
            } else if (hasRemote && !child.localExists && isRemoteEmpty(child)) {
                deleteRemote(remotePath, localPath, -1);
                child.remoteEntry = null;
            }
        }

        if (folderPair.getDeleteEmptySubdirs()) {
            deleteEmptySubdirs(child);
        }

        if (child.localExists && child.remoteEntry != null) {
            saveItem(item, folder, new DocFile(localPath), child.remoteEntry);
        } else if (hasItem && !child.localExists && child.remoteEntry == null) {
            db.deleteItem(item);
        }
    }

    /**
     * Deletes a subfolder left empty: on the side the method copies from, and for TWO_WAY and the
     * mirrors on the other side as well when it is empty too.
     */
    private void deleteEmptySubdirs(Folder child) throws Exception {
        boolean localEmpty = child.localExists && isLocalEmpty(child);
        boolean remoteEmpty = child.remoteEntry != null && isRemoteEmpty(child);
        boolean deleteLocal;
        boolean deleteRemote;
        if (syncMethod == SyncMethod.TWO_WAY) {
            deleteLocal = localEmpty && remoteEmpty;
            deleteRemote = deleteLocal;
        } else if (syncMethod.includesUpload()) {
            deleteLocal = localEmpty;
            deleteRemote = syncMethod == SyncMethod.UPLOAD_MIRROR && localEmpty && remoteEmpty;
        } else {
            deleteRemote = remoteEmpty;
            deleteLocal = syncMethod == SyncMethod.DOWNLOAD_MIRROR && remoteEmpty && localEmpty;
        }
        if (deleteLocal) {
            L.info("Delete empty local folder {}", child.localPath);
            deleteLocal(new DocFile(child.localPath), child.remotePath);
            child.localExists = false;
        }
        if (deleteRemote) {
            L.info("Delete empty remote folder {}", child.remotePath);
            deleteRemote(child.remotePath, child.localPath, -1);
            child.remoteEntry = null;
        }
    }

    //endregion

    //region Actions

    private SyncItem upload(Folder folder, DocFile local, RemoteEntry existing, SyncItem item) throws Exception {
        checkCancelled();
        RemoteEntry parentEntry = folder.ensureRemote();
        String remotePath = join(folder.remotePath, existing != null ? existing.getName() : local.getName3());
        long size = local.getLength();
        L.info("Upload {} => {}", local.getPath2(), remotePath);

        RemoteEntry uploaded;
        Transfer transfer = new Transfer(SyncState.get(), true, local.getPath2(), size);
        try {
            uploaded = connection.upload(parentEntry, local, existing, transfer::updateProgress);
        } finally {
            transfer.complete();
        }
        if (uploaded == null) uploaded = connection.findEntry(remotePath);
        if (uploaded == null) throw new RemoteException("Upload failed: " + remotePath);

        SyncItem saved = saveItem(item, folder, new DocFile(local.getPath2()), uploaded);
        SyncCounters.addUploaded();
        logEvent(EVENT_UPLOADED, local.getPath2(), remotePath, size, null);
        return saved;
    }

    private SyncItem download(Folder folder, RemoteEntry remote, DocFile existing, SyncItem item) throws Exception {
        checkCancelled();
        folder.ensureLocal();
        String localPath = existing != null ? existing.getPath2() : join(folder.localPath, remote.getName());
        String remotePath = join(folder.remotePath, remote.getName());
        long size = remote.getSize();
        L.info("Download {} => {}", remotePath, localPath);

        File tempFile = new File(AppUtils.getCacheFolder(), ".#download-" + System.nanoTime() + ".tmp");
        Transfer transfer = new Transfer(SyncState.get(), false, localPath, size);
        try {
            File downloaded = connection.download(remote, tempFile, transfer::updateProgress);
            if (downloaded == null) downloaded = tempFile;
            if (!downloaded.isFile()) throw new IOException("Download failed: " + remotePath);
            moveToLocal(downloaded, localPath);
        } finally {
            transfer.complete();
            if (tempFile.exists() && !tempFile.delete()) L.warn("Can't delete temp file {}", tempFile.getPath());
        }

        DocFile local = new DocFile(localPath);
        if (remote.getModifiedTime() > 0) local.setLastModified(remote.getModifiedTime());
        SyncItem saved = saveItem(item, folder, new DocFile(localPath), remote);
        SyncCounters.addDownloaded();
        logEvent(existing != null ? EVENT_DOWNLOADED_CHANGED : EVENT_DOWNLOADED_NEW, localPath, remotePath, size, null);
        return saved;
    }

    /**
     * Puts a downloaded temp file in place of the local file: moved where java.io can write the
     * folder, otherwise copied through DocFile (storage access framework).
     */
    private void moveToLocal(File source, String localPath) throws IOException {
        File target = new File(localPath);
        File targetDir = target.getParentFile();
        if (targetDir != null && targetDir.canWrite()) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        DocFile docFile = new DocFile(localPath);
        try (InputStream in = new FileInputStream(source); OutputStream out = docFile.openOutputStream2()) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void deleteLocal(DocFile local, String remotePath) throws Exception {
        checkCancelled();
        String localPath = local.getPath2();
        boolean isDir = local.isDirectory();
        long size = isDir ? -1 : local.getLength();
        L.info("Delete local {}", localPath);
        if (!local.delete()) throw new IOException("Can't delete " + localPath);
        SyncCounters.addLocalDeleted();
        logEvent(EVENT_LOCAL_DELETED, localPath, remotePath, size, null);
    }

    private void deleteRemote(String remotePath, String localPath, long size) throws Exception {
        checkCancelled();
        L.info("Delete remote {}", remotePath);
        if (folderPair.getRemotePermanentDelete()) {
            connection.deleteRemote(remotePath);
        } else {
            connection.delete(remotePath);
        }
        SyncCounters.addRemoteDeleted();
        logEvent(EVENT_REMOTE_DELETED, localPath, remotePath, size, null);
    }

    //endregion

    //region Filters and records

    private boolean isLocalSyncable(DocFile file, boolean isDir) {
        if (isDir) {
            if (folderPair.getExcludeSubdirs()) return false;
            if (folderPair.isExcludeHiddenFiles() && file.getName3().startsWith(".")) return false;
            return folderPair.isFileSyncable(file) && !folderPair.matchesExcludePattern(file);
        }
        if (!folderPair.isFileSyncable(file)) {
            if (file.isFile() && exceedsLimits(file.getLength(), folderPair.getUploadSizeLimitWifi(), folderPair.getUploadSizeLimit())) {
                L.debug("Local file {} is too large, skip", file.getPath2());
                logEvent(EVENT_WARNING, file.getPath2(), null, file.getLength(), "Too large, skipped");
            }
            return false;
        }
        return folderPair.isFileIncluded(file);
    }

    private boolean isRemoteSyncable(RemoteEntry entry, boolean isDir, String localPath, String remotePath) {
        if (folderPair.isExcludedLocalPath(localPath) || folderPair.isExcludedByName(localPath)) return false;
        if (isDir) {
            if (folderPair.getExcludeSubdirs()) return false;
            if (folderPair.isExcludeHiddenFiles() && entry.getName().startsWith(".")) return false;
            return !folderPair.matchesExcludePattern(new DocFile(localPath));
        }
        if (folderPair.isLocalPathExcluded(localPath)) return false;
        if (exceedsLimits(entry.getSize(), folderPair.getDownloadSizeLimitWifi(), folderPair.getDownloadSizeLimit())) {
            L.debug("Remote file {} is too large, skip", remotePath);
            logEvent(EVENT_WARNING, localPath, remotePath, entry.getSize(), "Too large, skipped");
            return false;
        }
        return true;
    }

    /**
     * The rule of FolderPair.isFileSyncable: a limit of 0 means none, and a file is skipped only
     * when it exceeds both the Wi-Fi and the mobile limit.
     */
    private static boolean exceedsLimits(long length, long limitWifi, long limit3g) {
        return limitWifi > 0 && length > limitWifi && limit3g > 0 && length > limit3g;
    }

    /**
     * Equal size and a modification time within 2 seconds.
     */
    private static boolean isSameFile(DocFile local, RemoteEntry remote) {
        return local.getLength() == remote.getSize()
                && Math.abs(local.getLastModified() - remote.getModifiedTime()) < 2000;
    }

    /**
     * A deletion waits until waitBeforeDelete has passed since the file was last synced.
     */
    private boolean isDeleteDue(SyncItem item) {
        long wait = folderPair.getWaitBeforeDelete();
        return wait <= 0 || item == null || System.currentTimeMillis() - item.getSyncedAt() >= wait;
    }

    private SyncItem findItem(Folder folder, DocFile local, RemoteEntry remote) {
        SyncItem item = null;
        if (local != null) item = db.findByLocal(dbPath(folder.localPath), local.getName3());
        if (item == null && remote != null) item = db.findByRemote(dbPath(folder.remotePath), remote.getName());
        return item;
    }

    private SyncItem saveItem(SyncItem item, Folder folder, DocFile local, RemoteEntry remote) {
        SyncItem record = item != null ? item : new SyncItem();
        record.setFromLocalFile(local);
        record.setLocalParent(dbPath(folder.localPath));
        record.setLocalName(local.getName3());
        record.setFromRemoteEntry(remote);
        record.setRemoteParent(dbPath(folder.remotePath));
        record.setRemoteName(remote.getName());
        record.setSyncedAt(System.currentTimeMillis());
        db.saveItem(record);
        // A new record gets its row id only from the database.
        if (item == null) {
            SyncItem stored = db.findByLocal(record.getLocalParent(), record.getLocalName());
            if (stored != null) return stored;
        }
        return record;
    }

    //endregion

    //region Helpers

    private List<DocFile> listLocal(Folder folder) {
        if (!folder.localExists) return Collections.emptyList();
        DocFile[] files = new DocFile(folder.localPath).listFiles2(null);
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    private List<RemoteEntry> listRemote(Folder folder) throws Exception {
        if (folder.remoteEntry == null) return Collections.emptyList();
        List<RemoteEntry> entries = connection.listFiles(folder.remotePath, false);
        return entries == null ? Collections.emptyList() : entries;
    }

    private boolean isLocalEmpty(Folder folder) {
        DocFile[] files = new DocFile(folder.localPath).listFiles2(null);
        return files == null || files.length == 0;
    }

    private boolean isRemoteEmpty(Folder folder) throws Exception {
        List<RemoteEntry> entries = connection.listFiles(folder.remotePath, false);
        return entries == null || entries.isEmpty();
    }

    private void checkCancelled() throws UserCancelException {
        if (SyncState.isCancelled()) throw new UserCancelException();
    }

    /**
     * Cancellation, sign-in and network failures end the whole run; anything else fails only the
     * one file.
     */
    private static boolean isFatal(Exception ex) {
        if (ex instanceof UserCancelException || ex instanceof AuthRemoteException || ex instanceof InterruptedException) return true;
        if (SyncState.isCancelled()) return true;
        String message = ex.getMessage();
        if (message != null && message.startsWith("401 ")) return true;
        return AppUtils.isNetworkError(ex);
    }

    /**
     * A file that failed is logged as an error event with its paths (SyncLog.addError would log
     * the same error again without them).
     */
    private void reportError(String localPath, String remotePath, String message) {
        SyncCounters.addError();
        logEvent(EVENT_ERROR, localPath, remotePath, -1, message);
    }

    private void logEvent(int type, String localPath, String remotePath, long size, String message) {
        try {
            SyncEventDb.getDb().logEvent(remoteAccount, type, localPath, remotePath, size, message, 0L);
        } catch (Exception ex) {
            L.warn("Can't log sync event {} for {}", type, localPath != null ? localPath : remotePath, ex);
        }
    }

    /**
     * Names are matched as OneDrive does: ignoring case, and in Unicode NFC.
     */
    private static String key(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    static String join(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    /**
     * Parent folders are stored without a trailing slash, except the root "/".
     */
    static String dbPath(String path) {
        String result = path;
        while (result.length() > 1 && result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    //endregion

    /**
     * One folder of the walk. A side that does not exist is created when the first file needs it.
     */
    private final class Folder {
        final Folder parent;
        final String localPath;
        final String remotePath;
        boolean localExists;
        RemoteEntry remoteEntry;

        Folder(Folder parent, String localPath, boolean localExists, String remotePath, RemoteEntry remoteEntry) {
            this.parent = parent;
            this.localPath = localPath;
            this.localExists = localExists;
            this.remotePath = remotePath;
            this.remoteEntry = remoteEntry;
        }

        RemoteEntry ensureRemote() throws Exception {
            if (remoteEntry == null) {
                if (parent != null) parent.ensureRemote();
                L.info("Create remote folder {}", remotePath);
                // getEntry creates the folder when nothing is there yet.
                remoteEntry = connection.getEntry(remotePath);
                if (!remoteEntry.isFolder()) throw new RemoteException("Can't create remote folder " + remotePath);
            }
            return remoteEntry;
        }

        void ensureLocal() throws Exception {
            if (!localExists) {
                if (parent != null) parent.ensureLocal();
                L.info("Create local folder {}", localPath);
                DocFile dir = new DocFile(localPath);
                if (!dir.mkdirs() && !new DocFile(localPath).isDirectory()) {
                    throw new IOException("Can't create local folder " + localPath);
                }
                localExists = true;
            }
        }
    }
}
