/*
 * Lets the user send a local or Parse-stored media item to an app picked from a dialog, first
 * turning it into an MP4 when needed. Both public entry points list the ACTION_SEND video targets
 * whose package name contains "facebook". Tapping one starts a chain of asynchronous steps: Parse
 * fetch, audio download, watermarking and FFmpeg muxing. Each step reports to a Handler made on
 * the tapping thread with a message code (0 failure, 2 download done, 3 media fetched, 4 image
 * fetched, 1 for the FFmpeg step finishing), and the handler starts the next step from that code.
 * The finished file is shared as a FileProvider content URI, and shareRemote also counts the
 * share.
 */
package com.galreno.toastic.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.media.ShareTracker;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state and every member is static; the state of one share lives in the handler and in
 * the final locals captured by its dialog click.
 */
public class ShareHelper {



    //share local media on device
    public static void shareLocal(final String mediaType, final String videoPath, final String musicPath, final String imagePath, final Activity context){
        // This intent only serves to find targets; the one actually sent is built per target by
        // createTargetIntent.
        Intent sendIntent=new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/*");

        PackageManager manager = ToasticApplication.getInstance().getPackageManager();
        List<ResolveInfo> activities = manager.queryIntentActivities(sendIntent,0);
        final List<ResolveInfo> iwant = new ArrayList<>();
        // If no activity answers the query, or none belongs to a package whose name contains
        // "facebook" in any letter case, the method returns without showing anything.
        if(!activities.isEmpty()){
            for(ResolveInfo info : activities){
                if(info.activityInfo.packageName.toLowerCase().contains("facebook") )
                    iwant.add(info);
            }
            if(iwant.size() == 0) {
                return;
            }

            // The dialog lists only the filtered targets, so the clicked position maps back to the
            // same ResolveInfo through the adapter.
            AlertDialog.Builder listBuild = new AlertDialog.Builder(context);
            listBuild.setTitle("Share with...");
            final ShareTargetAdapter adapter = new ShareTargetAdapter(context, R.layout.share_intent, iwant.toArray());

            listBuild.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds the working folder "<files dir>/ShareFile/". Downloads and mux
                    // outputs in these branches are written here, so the folder must exist before
                    // they start.
                    final String shareDir = context.getFilesDir()+"/ShareFile/";
                    File directory = new File(shareDir);
                    if(!directory.exists()){
                        directory.mkdirs();
                    }
                    final ResolveInfo info = (ResolveInfo) adapter.getItem(which);

                    // The indeterminate progress dialog stays up until a handler receives code 0
                    // or 1; the direct video branch dismisses it at once.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Preparing ...", true);
                    progressDialog.show();

                    // mediaType picks one of four paths. "videoStream" adds downloaded audio to
                    // the local video, "video" shares videoPath as it is, "audio" burns the
                    // watermarked image into the media at videoPath, and "stream" builds a video
                    // from the watermarked image plus downloaded audio. musicPath is read only by
                    // the two download paths.
                    if(mediaType.equals("videoStream")){
                        // Takes the base name of the video: "/sdcard/v/clip.final.mp4" splits into
                        // four parts, and the last one is "clip.final.mp4". The text before its
                        // first dot, "clip", then names both the downloaded audio "clip.m4a" and
                        // the output "clip.mp4" in shareDir.
                        int strCount = videoPath.split("\\/").length;
                        String fileName = videoPath.split("\\/")[strCount-1];
                        final String nameWithoutMime = fileName.split("\\.")[0];

                        // A Handler built with no Looper binds to the thread running onClick, the
                        // main thread, so the dialog dismissal and startActivity below run there.
                        // The same handler goes to both downloadFile and the FFmpeg call, so one
                        // object drives the whole chain by message code.
                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                //download successful, then mux audio into video
                                if(msg.what == 2){
                                    FfmpegProcessor util = new FfmpegProcessor();
                                    // Passing this handler to FFmpeg brings its result back here
                                    // as another message, and code 1 then starts the share.
                                    util.muxAudioIntoVideo(videoPath, shareDir+nameWithoutMime+".m4a", shareDir+nameWithoutMime+".mp4", this);

                                //mux video and audio successful, then start the share
                                } else if(msg.what == 1){
                                    progressDialog.dismiss();
                                    Intent intent = createTargetIntent(info);
                                    File media = new File(shareDir+nameWithoutMime+".mp4");
                                    // The authority must equal the one the FileProvider is
                                    // declared with, and the file must lie under one of its
                                    // configured paths, or getUriForFile throws.
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    // Grants the chosen app read access to this one URI; without
                                    // the flag the receiving app could not open the file.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);

                                } else if(msg.what == 0){
                                    // A failure only closes the dialog; nothing is shared and the
                                    // user gets no message.
                                    progressDialog.dismiss();
                                }
                            }
                        };

                        //download the audio file first, then mux audio into video
                        downloadFile(musicPath, shareDir+nameWithoutMime+".m4a", handler);

                    } else if(mediaType.equals("video")){
                        // Nothing needs preparing on this path, so the progress dialog is closed
                        // right after being shown.
                        progressDialog.dismiss();
                        Intent intent = createTargetIntent(info);
                        // Shares the file at videoPath as it is, with no copy, download or
                        // processing, through a content URI as the other branches do.
                        Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", new File(videoPath));
                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);

                    } else if(mediaType.equals("audio")){

                        // The watermarked image is built before the FFmpeg step starts;
                        // burnImageIntoVideo gets the original media path and this new image path.
                        String newImagePath = WatermarkImageBuilder.createWatermarkedImage(imagePath);

                        Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                if(msg.what == 0){
                                    progressDialog.dismiss();

                                } else if(msg.what == 1){
                                    // A path with no '.' makes lastIndexOf return -1 so substring
                                    // throws, and getUriForFile throws for a file outside the
                                    // provider's roots. The catch then closes the dialog and only
                                    // logs, so no share starts.
                                    try {
                                        progressDialog.dismiss();
                                        Intent intent = createTargetIntent(info);
                                        // The extension is dropped, so the output sits beside the
                                        // media: "/sdcard/a/song.m4a" becomes
                                        // "/sdcard/a/songmark.mp4", and this output path is
                                        // rebuilt here rather than passed in the message.
                                        File media = new File(videoPath.substring(0, videoPath.lastIndexOf('.')) + "mark.mp4"); //the final video path
                                        Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                    } catch (Exception e){
                                        progressDialog.dismiss();
                                        Log.i("debug", "change audio to video error");
                                    }
                                }
                            }
                        };

                        FfmpegProcessor util = new FfmpegProcessor();
                        util.burnImageIntoVideo(videoPath, newImagePath, handler);
                    } else if(mediaType.equals("stream")){
                        // Here the base name comes from the image path: "/sdcard/p/cover.jpg"
                        // gives "cover", so the audio is saved as "cover.m4a" and the output as
                        // "cover.mp4" in shareDir.
                        int strCount = imagePath.split("\\/").length;
                        String fileName = imagePath.split("\\/")[strCount-1];
                        final String nameWithoutMime = fileName.split("\\.")[0];
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                //download successful, then mux image and audio into video
                                if (msg.what == 2) {
                                    // The watermark is applied only after the audio download
                                    // succeeds, so a failed download produces no watermarked copy.
                                    String newImagePath = WatermarkImageBuilder.createWatermarkedImage(imagePath);
                                    FfmpegProcessor util = new FfmpegProcessor();
                                    util.muxImageAndAudio(newImagePath, shareDir + nameWithoutMime + ".m4a", shareDir + nameWithoutMime + ".mp4", this);

                                //mux image and audio successful, then start the share
                                } else if (msg.what == 1) {
                                    progressDialog.dismiss();
                                    Intent intent = createTargetIntent(info);
                                    File media = new File(shareDir + nameWithoutMime + ".mp4");
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);

                                } else if (msg.what == 0) {
                                    progressDialog.dismiss();
                                }
                            }
                        };

                        //download the audio file first, then mux image and audio into video
                        downloadFile(musicPath, shareDir+nameWithoutMime+".m4a", handler);
                    }
                }
            });

            // The share dialog is created only when at least one target passed the filter.
            AlertDialog share = listBuild.create();
            share.show();
        }
    }

    /**
     * Downloads src to the local path des in the background and reports to handler with code 2 on
     * success or 0 on failure; progress is only logged. The caller gets no return value, so its
     * handler decides on its own thread what happens next.
     */
    private static void downloadFile(String src, String des, final Handler handler){
        Uri downloadUri = Uri.parse(src);
        // des is a plain file path such as ".../ShareFile/clip.m4a", parsed here as a URI.
        Uri destinationUri = Uri.parse(des);
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .addCustomHeader("Auth-Token", "YourTokenApiKey")
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int downloadId) {
                        // The message carries only the code; the caller already knows the
                        // destination path, so obj stays empty.
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloadFailed(int downloadId, int errorCode, String errorMessage) {
                        Log.i("debug", "download faile");
                        // let the handler close its progress dialog
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onProgress(int downloadId, long totalBytes, long downloadedBytes, int progress) {
                        Log.i("debug", "downloading "+progress);
                    }
                });
        // A new manager with a thread pool size of three is made for each download. The single
        // request is queued and runs asynchronously, so this method returns before the file
        // exists.
        ThinDownloadManager downloadManager = new ThinDownloadManager(3);
        downloadManager.add(downloadRequest);
    }

    /**
     * Shares a Parse object whose "type" field chooses the branch; its "media" and/or "image"
     * files are fetched into ShareFile before any processing. context must be an Activity because
     * the adapter constructor casts it. After the share activity starts, the object's share count
     * is incremented through ShareTracker.
     */
    public static void shareRemote(final Context context, final ParseObject parseObject, final String musicPath){
        // The type is read once, when the method is called, and then captured by the click
        // listener.
        final String mediaType = parseObject.getString("type");
        Intent sendIntent=new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/*");

        PackageManager manager = ToasticApplication.getInstance().getPackageManager();
        List<ResolveInfo> activities = manager.queryIntentActivities(sendIntent,0);
        final List<ResolveInfo> iwant = new ArrayList<>();
        if(!activities.isEmpty()){
            for(ResolveInfo info : activities){
                if(info.activityInfo.packageName.toLowerCase().contains("facebook") )
                    iwant.add(info);
            }
            if(iwant.size() == 0) {
                return;
            }

            AlertDialog.Builder listBuild = new AlertDialog.Builder(context);
            listBuild.setTitle("Share with...");
            // The cast throws ClassCastException when context is not an Activity.
            final ShareTargetAdapter adapter = new ShareTargetAdapter((Activity)context, R.layout.share_intent, iwant.toArray());

            listBuild.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This is the same folder fetchParseFile writes to through the application's
                    // files dir, so fetched files and mux outputs land side by side here.
                    final String shareDir = context.getFilesDir()+"/ShareFile/";
                    File directory = new File(shareDir);
                    if(!directory.exists()){
                        directory.mkdirs();
                    }
                    final ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Preparing ...", true);
                    progressDialog.show();

                    //share videostream with music
                    if(mediaType.equals("videoStream")){
                        // The handler's fields carry state between messages: code 3 stores the
                        // fetched video path and its base name, and the later codes 2 and 1 read
                        // them. The download is started only from code 3, which keeps that order.
                        final Handler handler = new Handler(){
                            String streamPath = "";
                            String nameWithoutMime = "";
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                //download successful, then mux audio into video
                                if(msg.what == 2){
                                    FfmpegProcessor util = new FfmpegProcessor();
                                    // The "1" suffix keeps the output apart from the fetched
                                    // input, which sits in the same folder under its own name:
                                    // input "clip.mp4" gives output "clip1.mp4", so FFmpeg does
                                    // not write over the file it reads.
                                    util.muxAudioIntoVideo(streamPath, shareDir+nameWithoutMime+".m4a", shareDir+nameWithoutMime+"1"+".mp4", this);
                                //mux video and audio successful, then start the share
                                } else if(msg.what == 1){
                                    progressDialog.dismiss();
                                    Intent intent = createTargetIntent(info);
                                    File media = new File(shareDir+nameWithoutMime+"1"+".mp4");
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                    // The count is raised only here, after startActivity, so a
                                    // chain that failed at an earlier step is not counted.
                                    ShareTracker.incrementShareCount(parseObject);
                                //video fetched, then download the music
                                } else if(msg.what == 3){
                                    // obj holds the local path fetchParseFile wrote, for example
                                    // "<files dir>/ShareFile/clip.mp4".
                                    streamPath = msg.obj.toString();

                                    int strCount = streamPath.split("\\/").length;
                                    String fileName = streamPath.split("\\/")[strCount-1];
                                    nameWithoutMime = fileName.split("\\.")[0];
                                    // The audio is saved as "<base>.m4a", for example "clip.m4a"
                                    // next to "clip.mp4".
                                    downloadFile(musicPath, shareDir+nameWithoutMime+".m4a", this);
                                //download failed
                                }else if(msg.what == 0) {
                                    progressDialog.dismiss();
                                }
                            }
                        };
                        //download the video file first, then add music
                        fetchParseFile(parseObject, handler, "media");

                    //share video directly
                    } else if (mediaType.equals("video")) {
                        // Only code 3 (file fetched) and code 0 (failure) act here. A "media"
                        // fetch sends only those two codes, so the fetched file itself is shared
                        // with no processing.
                        final Handler handler = new Handler() {
                            String filePath = "";

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if (msg.what == 2) { //ignored
                                } else if (msg.what == 1) { //ignored
                                } else if (msg.what == 3) {
                                    progressDialog.dismiss();
                                    filePath = msg.obj.toString();
                                    File media = new File(filePath);
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                    Intent intent = createTargetIntent(info);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                    ShareTracker.incrementShareCount(parseObject);
                                } else if (msg.what == 0) {
                                    progressDialog.dismiss();
                                }
                            }
                        };
                        fetchParseFile(parseObject, handler, "media");

                    //share audio
                    } else if(mediaType.equals("audio")){
                        // Chains two fetches. "image" comes first (code 4) and its watermarked
                        // copy is stored in imageFile, then "media" (code 3) is muxed with that
                        // image. The media fetch starts only from code 4, so imageFile is set by
                        // the time code 3 arrives.
                        final Handler handler = new Handler(){
                            String imageFile = "";
                            String videoFile = "";
                            String nameWithoutMime = "";
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                if(msg.what == 0){
                                    progressDialog.dismiss();

                                } else if(msg.what == 1){
                                    progressDialog.dismiss();
                                    try {
                                        progressDialog.dismiss();
                                        Intent intent = createTargetIntent(info);
                                        // Rebuilt from the base name stored at code 3, so it
                                        // matches the output path given to muxImageAndMedia.
                                        File media = new File(shareDir+nameWithoutMime +"1"+".mp4"); //the final video path
                                        Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                        ShareTracker.incrementShareCount(parseObject);
                                    } catch (Exception e){
                                        progressDialog.dismiss();
                                        Log.i("debug", "change audio to video error");
                                    }
                                //image fetched, then fetch the media
                                }else if(msg.what == 4){
                                    // obj is the fetched image path; it is replaced by the
                                    // watermarked copy's path, so the video uses the watermarked
                                    // image.
                                    imageFile = msg.obj.toString();
                                    imageFile = WatermarkImageBuilder.createWatermarkedImage(imageFile);
                                    fetchParseFile(parseObject, this, "media");
                                //media fetched, then mux it with the image
                                } else if(msg.what == 3){
                                    videoFile = msg.obj.toString();
                                    FfmpegProcessor util = new FfmpegProcessor();

                                    int strCount = videoFile.split("\\/").length;
                                    String fileName = videoFile.split("\\/")[strCount-1];
                                    nameWithoutMime = fileName.split("\\.")[0];
                                    // The "1" suffix again keeps the output from clashing with the
                                    // fetched media in the same folder.
                                    util.muxImageAndMedia(videoFile, imageFile, shareDir+nameWithoutMime+"1"+".mp4", this);
                                }
                            }
                        };
                        fetchParseFile(parseObject, handler,"image");

                    }else if(mediaType.equals("stream")){
                        // Here the base name comes from the fetched image. Code 4 stores its path
                        // and base name and starts the music download, code 2 watermarks that
                        // image and muxes it with the audio, and code 1 shares "<base>.mp4".
                        Handler handler = new Handler() {
                            String streamPath = "";
                            String nameWithoutMime = "";
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                //download successful, then mux image and audio into video
                                if (msg.what == 2) {
                                    // streamPath holds the fetched image path, set at code 4
                                    // before the download began.
                                    String newImagePath = WatermarkImageBuilder.createWatermarkedImage(streamPath);
                                    FfmpegProcessor util = new FfmpegProcessor();
                                    util.muxImageAndAudio(newImagePath, shareDir + nameWithoutMime + ".m4a", shareDir + nameWithoutMime + ".mp4", this);

                                //mux image and audio successful, then start the share
                                } else if (msg.what == 1) {
                                    progressDialog.dismiss();
                                    Intent intent = createTargetIntent(info);
                                    File media = new File(shareDir + nameWithoutMime + ".mp4");
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.galreno.fileprovider", media);
                                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                    ShareTracker.incrementShareCount(parseObject);
                                //image fetched, then download the music
                                } else if(msg.what == 4) {
                                    streamPath = msg.obj.toString();

                                    int strCount = streamPath.split("\\/").length;
                                    String fileName = streamPath.split("\\/")[strCount-1];
                                    nameWithoutMime = fileName.split("\\.")[0];
                                    downloadFile(musicPath, shareDir+nameWithoutMime+".m4a",this);
                                //download failed
                                } else if (msg.what == 0) {
                                    progressDialog.dismiss();
                                }
                            }
                        };
                        //fetch the image file first, then download the audio and mux them into video
                        fetchParseFile(parseObject, handler,"image");
                    }
                }
            });
            AlertDialog share = listBuild.create();
            share.show();
        }
    }

    //fetch media from parse
    private static void fetchParseFile(ParseObject parseObject, final Handler handler, final String type){
        ParseFile tmp = null;
        if(type.equals("media")){
            tmp = (ParseFile)parseObject.get("media");
        } else if(type.equals("image")){
            tmp = (ParseFile)parseObject.get("image");
        }
        final ParseFile parseFile = tmp;
        parseFile.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                Message msg = new Message();
                if (e == null) {
                    try {
                        // Uses the application's files dir because this callback has no context of
                        // its own; it resolves to the same ShareFile folder the click handlers
                        // use, and the mkdirs guard lets the write succeed even if that folder is
                        // missing.
                        String videoPath = ToasticApplication.getInstance().getFilesDir() + "/ShareFile/";
                        File directory = new File(videoPath);
                        if(!directory.exists()){
                            directory.mkdirs();
                        }
                        File file = new File(directory, parseFile.getName());
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(data);
                        out.close();
                        // The posted path names the file just written, for example
                        // ".../ShareFile/clip.mp4", which the handlers split to get a base name.
                        msg.obj = videoPath + parseFile.getName();
                        if(type.equals("media")){
                            msg.what = 3;
                        } else if(type.equals("image")){
                            msg.what = 4;
                        }
                        handler.sendMessage(msg);
                    } catch (IOException ioe) {
                        // A failed write reports code 0, so the handler closes its progress dialog
                        // instead of waiting.
                        msg.what = 0;
                        handler.sendMessage(msg);
                        ioe.printStackTrace();
                    }
                } else {
                    msg.what = 0;
                    handler.sendMessage(msg);
                    Log.d("debug", "indivial share download media error");
                }
            }
        }, new ProgressCallback() {
            // Progress is ignored because the progress dialog is indeterminate.
            @Override
            public void done(Integer percentDone) {
            }
        });
    }

    private static  Intent createTargetIntent(ResolveInfo info){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.setType("video/*");
        return  intent;
    }
}
