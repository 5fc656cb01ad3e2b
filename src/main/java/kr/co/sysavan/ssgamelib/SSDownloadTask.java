/*
 * Downloads one URL into a file under a root directory as a resumable background task, then checks
 * the file against an MD5 checksum. doInBackground opens the file and resumes from its current
 * length with a Range header. It stores the expected total size in SharedPreferences under the
 * file path, checks free space, and streams the body to the file while publishing progress.
 * Progress travels through publishProgress as (status ordinal, downloaded, total) and is decoded
 * in onProgressUpdate for the receiver. The file path is built from the root path, so setRootPath
 * is called before running or checking. isFileDownloadComplete compares the file size with the
 * stored total, and validateCheckSum waits for the result before hashing the file.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.StorageUtil;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SSDownloadTask extends BackgroundTask<Long, Long, SSDownloadTask.DownloadResult> {
    static final String LOGTAG = "SSDownloadTask";
    static final int BUFFER_SIZE = 8 * 1024;

    public static final int ConnectionFailed = 0;
    public static final int StorageFailed = 1;

    /**
     * One HTTP client shared by every task.
     */
    static OkHttpClient mHttpClient = new OkHttpClient();
    /**
     * Only the ordinal is sent through progress values and turned back into a constant with
     * values(), so both sides must use this same order.
     */
    public enum DownloadStatus {
        None, Pending, Done_GetfileSize, DownloadingNow, Done, Canceled
    };

    public enum DownloadResult {
        NotFinished, ConnectionFailed, StorageFailed, UnknownFailed, Canceled , Ok
    };

    public interface IOnDownloadTaskReceiver {
        void OnDownloadTaskStatus(SSDownloadTask downloadTask, String key, DownloadStatus state, long downloaded,
                long total);
    }

    /**
     * Written on the background thread and read from the progress, cancel and completion callbacks
     * and from getters.
     */
    private volatile long mTotalFileSize = 0;
    private volatile long mDownloadedVal = 0;
    private String mUrlPath = "";
    private String mLocalFileName = "";
    private String mRootPath = "";
    private String mChecksum = "";
    private IOnDownloadTaskReceiver mReceiver = null;
    /**
     * Moves from Pending to Done_GetfileSize, then DownloadingNow, then Done; onCancelled sets
     * Canceled.
     */
    private DownloadStatus mStatus = DownloadStatus.Pending;
    private String mRealFilePath = "";
    /**
     * Progress is reported only when downloaded*max/total changes, so with 1000 there are at most
     * about 1001 DownloadingNow updates.
     */
    private int mProgressMax = 1000;
    private final String mKey;
    private Context mContext = null;
    private SharedPreferences mPref = null;

    /**
     * The root path is not set here; it comes from setRootPath.
     */
    public SSDownloadTask(Context context, String key, String urlPath, String localFileName, String checksum) {
        mContext = context;
        mKey = key;
        mUrlPath = urlPath;
        mLocalFileName = localFileName;
        mChecksum = checksum;

        mPref = mContext.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE);
    }

    private void notifyStatus(DownloadStatus status, long downloaded, long total) {
        publishProgress((long) status.ordinal(), downloaded, total);
    }

    /**
     * False unless both checksums are non-empty and equal ignoring case, so a missing file, an
     * unreadable file or an empty expected checksum all give false.
     */
    public boolean checkValidFile() {
        makeFilePath();

        String localFileCheckSum = getFileChecksum();
        String checkSum = getChecksum();

        if (TextUtils.isEmpty(localFileCheckSum) == false && TextUtils.isEmpty(checkSum) == false) {
            return localFileCheckSum.equalsIgnoreCase(checkSum);
        } else {
            return false;
        }
    }

    @Override
    protected DownloadResult doInBackground(Long... params) {
        DownloadResult retVal = DownloadResult.Ok;
        RandomAccessFile rf = null;
        ResponseBody rb = null;
        // A task cancelled before it starts makes no request and reports Canceled.
        boolean canceled = isCancelled();
        if (canceled) {
            retVal = DownloadResult.Canceled;
        } else {
            try {
                makeFilePath();
                // "rw" creates the file if it does not exist yet.
                rf = new RandomAccessFile(mRealFilePath, "rw");

                // 기존 다운로드한 파일이 있는지 확인.
                mDownloadedVal = rf.length();

                Request.Builder requestBuilder = new Request.Builder().url(mUrlPath);
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

                // With 1000 bytes already on disk, the write position moves to the end and
                // "bytes=1000-" is requested.
                if (mDownloadedVal > 0) {
                    rf.seek(mDownloadedVal);
                    requestBuilder.header("Range", String.format(Locale.US, "bytes=%d-", mDownloadedVal));
                } else {
                    // OkHttp adds transparent gzip only when neither Accept-Encoding nor Range is
                    // set; asking for identity keeps the body length known, and a -1 length fails
                    // below.
                    requestBuilder.header("Accept-Encoding", "identity");
                }

                Response resp = mHttpClient.newCall(requestBuilder.build()).execute();

                if (resp != null && resp.isSuccessful()) {
                    rb = resp.body();
                    if (mDownloadedVal > 0 && resp.code() != 206) {
                        // The server ignored the range and sends the whole file, which replaces
                        // the partial one.
                        mDownloadedVal = 0;
                        rf.setLength(0);
                    }
                    long contentLength = rb.contentLength();
                    // An unknown length becomes an IOException and so ConnectionFailed.
                    if (contentLength == -1) {
                        throw new IOException("content length is -1 " + resp);
                    } else {
                        // The total counts the bytes already on disk plus the remaining body, e.g.
                        // 1000 + 4000 = 5000. It is stored under the file path for
                        // isFileDownloadComplete.
                        mTotalFileSize = mDownloadedVal + contentLength;
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putLong(mRealFilePath, mTotalFileSize);
                        editor.commit();

                        mStatus = DownloadStatus.Done_GetfileSize;
                        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                    }

                    // Only the remaining bytes are checked against free space. StorageFailed skips
                    // writing, but the total has already been stored.
                    if (contentLength > StorageUtil.getAvailableBytes(new File(mRootPath))) {
                        retVal = DownloadResult.StorageFailed;
                    }
                } else {
                    if (resp != null) {
                        resp.close();
                    }
                    // Any IOException, including failing to open the file, ends as
                    // ConnectionFailed; other exceptions end as UnknownFailed.
                    throw new IOException("Unexpected code " + resp);
                }

            } catch (IOException e) {
                retVal = DownloadResult.ConnectionFailed;

            } catch (Exception e) {
                retVal = DownloadResult.UnknownFailed;
            }
            if (retVal != DownloadResult.ConnectionFailed) {
                DownloadResult failResult = DownloadResult.UnknownFailed;
            }
        }

        if (retVal == DownloadResult.Ok && !isCancelled()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream is = null;
            try {
                is = rb.byteStream();
                int lastProgressVal = -1;
                for (;;) {
                    // Cancellation is checked before each read, and the bytes written so far stay
                    // in the file for a later resume.
                    if (isCancelled())
                        break;

                    int cnt = is.read(buffer, 0, buffer.length);
                    if (cnt == -1)
                        break;

                    rf.write(buffer, 0, cnt);
                    mDownloadedVal += cnt;
                    // Computed in long arithmetic, e.g. 2500 of 5000 with max 1000 gives 500.
                    int downloadProgress = (int) (mDownloadedVal * mProgressMax / mTotalFileSize);
                    if (downloadProgress != lastProgressVal) {
                        lastProgressVal = downloadProgress;
                        mStatus = DownloadStatus.DownloadingNow;
                        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
                    }
                }

            } catch (IOException e) {
                retVal = DownloadResult.ConnectionFailed;
            } catch (Exception e) {
                retVal = DownloadResult.UnknownFailed;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
        // The body and the file are closed on every path that got this far.
        if (rb != null) {
            try {
                rb.close();
            } catch (Exception e) {
                Logger.error(LOGTAG, "", e);
            }
        }
        if (rf != null) {
            try {
                rf.close();
            } catch (Exception e) {
                Logger.error(LOGTAG, "", e);
            }
        }

        // Cancellation overrides every other result; an Ok result whose byte count differs from
        // the total, such as a stream that ended early, becomes UnknownFailed.
        if (isCancelled()) {
            retVal = DownloadResult.Canceled;
        } else if (retVal == DownloadResult.Ok && mDownloadedVal != mTotalFileSize) {
            retVal = DownloadResult.UnknownFailed;
        }

        mStatus = DownloadStatus.Done;
        return retVal;
    }

    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Waits zero time; a cancelled task gives Canceled, and any other exception, such as no result
     * being ready yet, gives NotFinished.
     */
    public DownloadResult getDownloadResult() {
        DownloadResult retVal = DownloadResult.NotFinished;
        try {
            retVal = super.get(0, TimeUnit.MICROSECONDS);
        } catch (CancellationException e) {
            retVal = DownloadResult.Canceled;
        } catch (Exception e) {
            retVal = DownloadResult.NotFinished;
        }

        return retVal;
    }

    public DownloadStatus getDownloadStatus() {
        return mStatus;
    }

    public String getFileChecksum() {
        // The path is empty until makeFilePath has run, and then "" is returned.
        if (mRealFilePath.length() > 0 && new File(mRealFilePath).exists()) {
            try {
                FileInputStream fis = new FileInputStream(mRealFilePath);
                MessageDigest md = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(fis, md);

                byte[] buffer = new byte[8192];
                while (dis.read(buffer) != -1)
                    ;
                fis.close();

                byte[] md5 = md.digest();
                // %032x zero-pads to 32 lowercase hex digits, so a digest that starts with a zero
                // byte still yields 32 characters.
                return String.format("%032x", new BigInteger(1, md5));

            } catch (Exception e) {
                Logger.error(LOGTAG, "", e);
            }
        }
        return "";
    }

    public String getUrl() {
        return mUrlPath;
    }

    public boolean isFileDownloadComplete() {
        makeFilePath();
        File file = new File(mRealFilePath);
        if (file.exists()) {
            long size = file.length();
            // With no stored total the default -1 never matches a file length, so the answer is
            // false; a partly downloaded file is shorter than the stored total and also gives
            // false.
            long legacySize = mPref.getLong(mRealFilePath, -1);

            return size == legacySize;
        } else
            return false;
    }

    public boolean isFileExist() {
        makeFilePath();
        return new File(mRealFilePath).exists();
    }

    public void makeFilePath() {
        // The root and name are joined with "/" and each "//" is collapsed, e.g. "/data/x/" and
        // "a.bin" become "/data/x/a.bin".
        mRealFilePath = mRootPath + "/" + mLocalFileName;
        mRealFilePath = mRealFilePath.replace("//", "/");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mStatus = DownloadStatus.Canceled;
        notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);

        // Reports completion only when doInBackground has set Done.
        if (mStatus == DownloadStatus.Done) {
            notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);

        if (mReceiver != null) {
            // values[0] holds the status ordinal, values[1] the downloaded bytes and values[2] the
            // total.
            mReceiver.OnDownloadTaskStatus(this, mKey, DownloadStatus.values()[values[0].intValue()], values[1],
                    values[2]);
        }
    }

    public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Takes effect only when set before the download loop runs.
     */
    public void setProgressMax(int max) {
        mProgressMax = max;
    }

    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public boolean validateCheckSum(boolean deleteFileOnFail) {
        try {
            // get() blocks until the task finishes, and only an Ok result is hashed. Deleting a
            // mismatched file makes the next run start from zero instead of resuming; any
            // exception gives false.
            if (isCancelled() == false && get() == DownloadResult.Ok) {

                boolean isValid = checkValidFile();

                if (isValid == false) {
                    if (deleteFileOnFail) {
                        File file = new File(mRealFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            } else
                return false;

        } catch (Exception e) {
            return false;
        }
    }
}
