/*
 * Runs a launch screen that checks a remote version number, downloads and unpacks a matching
 * resource zip into the app cache when needed, and then opens KrMainActivity with the preload
 * path. onCreate starts the check directly, or after the storage-permission dialog and request.
 * getJson fetches the version on a worker thread and continues through preloadGame and getLaunch,
 * which either starts the game at once or has getFileSizeByUrl and dialogLaunch show an update
 * prompt. The download button runs downloadGameRes, whose worker thread calls unzip, and unzip
 * hands control back to the UI thread to start the game or, on a first install, to repeat the
 * check. The version, zip name, URL, directory and flag fields are shared between these threads
 * and the UI thread.
 */
package com.kr.lom.google;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends FragmentActivity {

    /**
     * Only its directory part is used: getFileDirByUrl turns it into the cache subfolder where the
     * zip is saved and unpacked.
     */
    private final String gameUrl = "http://cdn.game.example/client/main/index.html";

    /**
     * Remote version as text; getJson replaces it with the absolute value of the server's ver, and
     * getLaunch parses it back with Integer.parseInt to compare it with the local versions.json.
     */
    private String versionsNum = "0";

    /**
     * Zip name built from the version, e.g. version 12 gives game12.zip; downloadGameRes also uses
     * it as the local file name inside dir.
     */
    private String versions = "game"+versionsNum+".zip";
    private String HttpUrl = "https://cdn.game.example/client/main/";
    /**
     * Field initializers run in order, so this sees the HttpUrl and versions values above; any
     * later change to versions must reassign zipUrl explicitly, as getJson, getLaunch and unzip
     * do.
     */
    private  String zipUrl = HttpUrl+versions;            // 游戏资源压缩包url
    /**
     * Replaced by the cache directory in preloadGame before it is passed to KrMainActivity.
     */
    private String preloadPath ="/sdcard/egretGame/";    // 预加载路径
    /**
     * Local folder for the zip and its unpacked files, set by preloadGame; empty until then.
     */
    private String dir = "";
    /**
     * Readable zip size set by getFileSizeByUrl and shown in the update prompt.
     */
    private String fileSizeString = "";
    /**
     * Set in getLaunch once it has decided an update is needed; together with isfileSize it gates
     * dialogLaunch.
     */
    private boolean isVersionChecked = false;//判断 getJson 是否执行成功
    private boolean isfileSize = false; //是否已获取文件大小
    /**
     * Last download percentage, written by the download thread and read by the UI-thread runnable
     * that displays it.
     */
    private int progressNum = 0;
    /**
     * True when no versions.json was found, so the base package game0.zip is fetched first and
     * unzip must run the version check again afterwards.
     */
    private boolean isFirst = false ;
    /**
     * Storage write access is the only permission; index 0 is checked in onCreate and in the
     * dialog button, and the whole array goes to requestPermissions.
     */
    private static String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // url转本地路径
    private static String getFileDirByUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        CrashReport.initCrashReport(getApplicationContext());

        // Runtime permission checks exist only from API 23; on older versions the install-time
        // grant applies and the check starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the check waits until the explanation dialog's button
                // leads to onRequestPermissionsResult.
                dialogview();
            }else {
                getJson();
            }

        }else  {
            getJson();
        }


    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissionList,
                                           int[] results) {
        // 111 matches the code used in dialogview; other codes go to the superclass. If access is
        // refused, only a log line is written and the version check does not start.
        if (requestCode == 111) {
            if (results[0] == PackageManager.PERMISSION_GRANTED) {
                getJson();
            } else {
                Log.e("您没有授权该权限，", "请在设置中打开授权!");
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissionList, results);
    }

    /* 获取json */
    public void   getJson(){

        ((TextView) findViewById(R.id.progressText)).setText("다운로드 중...");//开始更新数字
        ((TextView) findViewById(R.id.check_for_updates)).setText("업데이트 확인 중...");

        // Network access cannot run on the main thread, so the request and the following
        // preloadGame and getLaunch steps run on this worker thread; view changes go through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpurlcon = null;
                try {
                    URL url = new URL("https://backend.game.example/index.php/wxgame/game_server_hg/getVersion?pf_id=16");
                    httpurlcon = (HttpURLConnection) url.openConnection();
                    httpurlcon.setConnectTimeout(5000);//5000毫秒＝5秒。
                    httpurlcon.setUseCaches(false);
                    httpurlcon.connect();//连接管理器中的连接。
                    InputStream is = httpurlcon.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    // The stream is opened before the status is read; for 4xx and 5xx statuses
                    // getInputStream throws, so those responses reach the catch block rather than
                    // the else branch.
                    int code = httpurlcon.getResponseCode();
                    if(code == 200){
                        // 获取成功,读取流并存到缓冲里
                        String inputLine;
                        StringBuffer jsons = new StringBuffer();
                        while((inputLine = br.readLine()) != null){
                            jsons.append(inputLine);
                        }
                        br.close();

                        String json = jsons.toString();

                        try {
                            // 解析json
                            int ver = 0;
                            JSONObject strJson = new JSONObject(json);
                            // Math.abs turns a negative ver such as -7 into 7, so the zip name
                            // carries no minus sign; a missing or non-numeric ver throws and is
                            // rethrown to the outer handler.
                            ver =  Math.abs(strJson.getInt("ver"));
                            versionsNum = String.valueOf(ver);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            throw e;
                        }
                        // Name and URL are rebuilt here because the field initializers captured
                        // version 0.
                        versions = "game"+versionsNum+".zip";
                        zipUrl = HttpUrl+versions;            // 游戏资源压缩包url
                        // preloadGame runs on this worker thread, so getLaunch's file reading also
                        // happens off the main thread.
                        preloadGame();

                    } else {
                        // Other statuses become an exception so they share the failure message
                        // below.
                        throw new IOException("getVersion: HTTP " + code);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // 版本检查失败: 提示用户, 不再停留在检查中
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.check_for_updates)).setText("업데이트 확인에 실패했습니다. 네트워크 연결을 확인한 후 다시 실행해 주세요.");
                        }
                    });
                } finally {
                    // disconnect runs on every path, including after preloadGame and getLaunch
                    // have returned.
                    if (httpurlcon != null) {
                        httpurlcon.disconnect();
                    }
                }

            }
        }).start();
    }


    /* 获取启动状态 */
    private void getLaunch(final  String dir){

        /*
            1、判断本地版本
            2、获取json版本号。
             如果都相同就直接进游戏
             如果不同就执行下载更新包
         */
        File file2 = new File(dir+"versions.json");
        // No versions.json means nothing has been unpacked yet: the base package game0.zip is
        // chosen whatever the remote version is, and isFirst makes unzip repeat the check
        // afterwards.
        if (file2.exists() == false ){
            versions = "game"+"0"+".zip";
            zipUrl = HttpUrl+versions;            // 游戏资源压缩包url
            isFirst = true;
        }else {
            String json ="";
            int ver = 0;
            // 打开文件
            try (InputStream instream = new FileInputStream(file2)) {
                InputStreamReader inputreader = new InputStreamReader(instream );
                BufferedReader buffreader = new BufferedReader(inputreader);
                String inputLine = "";
                //分行读取
                StringBuffer jsons = new StringBuffer();
                while ((inputLine = buffreader.readLine()) != null) {
                    jsons.append(inputLine);
                }
                json = jsons.toString();

                try {
                    // 解析json
                    JSONObject strJson = new JSONObject(json);
                    ver = Math.abs(strJson.getInt("ver"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            Log.e("versionsNum=：" ,versionsNum+"/ver="+ver);
            // parseInt cannot fail here because versionsNum comes from String.valueOf of an int or
            // the initial 0. Equal versions mean the unpacked files are current, so the game
            // starts with no prompt.
            if (Integer.parseInt(versionsNum) == ver){
                // 版本相同，直接进入游戏
                Intent intent = new Intent(LaunchActivity.this, KrMainActivity.class);
                intent.putExtra("preloadPath", preloadPath);
                startActivity(intent);
                finish();
                return;
            }
        }
        // The size request runs on its own thread and may finish before or after isVersionChecked
        // is set below; dialogLaunch acts only once both flags are true.
        getFileSizeByUrl();
        isVersionChecked = true;
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                // 更新界面
               dialogLaunch();

            }
        };
        // Covers the case where the size arrived first; if the size is still pending, dialogLaunch
        // returns and the later call from getFileSizeByUrl shows the prompt.
        runOnUiThread(runnable);
    }


    /* 预加载游戏 */
    private void preloadGame() {
        // The cache directory replaces the initial preloadPath, so the same app storage path is
        // used for unpacking and handed to KrMainActivity.
        preloadPath = this.getCacheDir().getPath()+ "/"; // 获取预加载路径
        // Appends the scheme, host and folders of gameUrl as subfolders, so versions.json and the
        // zip are looked up under that nested cache path.
        dir =  preloadPath+ getFileDirByUrl(gameUrl);
        File file = new File(dir); // 创建文件夹
        // mkdirs also creates missing parent folders; it runs only when the folder is absent.
        if (!file.exists()) {
            file.mkdirs();
        }
        getLaunch(dir);
    }



    /* 下载游戏 */
    private void downloadGameRes(final String urlPath, final  String dir) {

        // 设置文件路径
        String fileName = dir + versions;
        final File file = new File(fileName);

        // A leftover file of the same name is removed first because the stream below opens in
        // append mode, which would otherwise put new bytes after the old ones.
        if (file.exists()) {
            Log.e("删除旧包文件：", fileName);
            file.delete();
        }

        // 启动请求线程
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                // 初始化对象
                boolean downloadFlag = false;
                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                ProgressBar prog = findViewById(R.id.progressBar);
                FileOutputStream fileOutputStream = null;
                try {
                    final URL url = new URL(urlPath);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) { // 响应成功
                        // getContentLength is -1 when the server sends no length; the check below
                        // then reports 0 percent instead of dividing by it.
                        final  int filesize = httpUrlConnection.getContentLength(); //长度
                        inputStream = httpUrlConnection.getInputStream(); // 获取返回数据
                        fileOutputStream = new FileOutputStream(file,true); // 打开文件输出流
                        byte[] buffer = new byte[4096];
                        int len;
                        long downloadLength = 0;
                        while ((len = inputStream.read(buffer)) != -1) { // 写入文件
                            downloadLength += len;
                            // downloadLength is a long so the multiplication by 100 does not
                            // overflow an int, e.g. 1,500,000 of 6,000,000 bytes gives 25.
                            progressNum = filesize > 0 ? (int)(downloadLength*100/filesize) : 0;
                            prog.setProgress(progressNum);
                            // 在主线程操作控件
                            Runnable runnable0 = new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.progressText)).setText("다운로드 중..."+progressNum+"%");//开始更新数字
                                }
                            };
                            // The runnable reads progressNum when it runs, so it may show a later
                            // value than the one computed here.
                            runOnUiThread(runnable0);
                            fileOutputStream.write(buffer, 0, len);
                        }
                    } else {
                        throw new IOException("download: HTTP " + httpUrlConnection.getResponseCode());
                    }
                    // Reached only when the whole body was read with status 200; it is the one
                    // condition for unzipping.
                    downloadFlag = true;
                } catch (Exception err) {
                    err.printStackTrace();
                    Log.e("下载失败：", "");
                    // Any failure closes the launch screen; the partial file stays in dir and is
                    // deleted at the next download attempt.
                    finish();
                } finally {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (httpUrlConnection != null) {
                            httpUrlConnection.disconnect();
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                        // A failure while closing returns here, so unzip is skipped even when the
                        // download had finished.
                        return;
                    }
                }

                // 解压文件
                if (downloadFlag) unzip(file);

            }
        };

        // Download and then unzip run on this one thread, in that order.
        new Thread(runnable).start();
    }

    /* 解压文件 */
    private void unzip(File file) {
        // 开始解压
        String prePath = file.getParent() + "/";

        // 开始读取
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(file.getAbsolutePath());
            zipInputStream =  new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                try {
                    int count = 0;
                    final int bufferSize = 4096;
                    byte bufferByte[] = new byte[bufferSize];
                    String zipPath = zipEntry.getName();
                    File zipFile = new File(prePath + zipPath);
                    // 跳过路径超出解压目录的条目
                    if (!zipFile.getCanonicalPath().startsWith(new File(prePath).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Zip directory entries end with a slash and carry no data, so only the folder
                    // is made.
                    if (zipPath.endsWith("/")) {
                        // 读取的是文件夹
                        zipFile.mkdirs(); // 创建文件夹
                        continue;
                    }

                    // 读取的是文件
                    File fileDir = new File(zipFile.getParent());  // 获取文件夹
                    // 文件夹不存在
                    if (!fileDir.exists()) {
                        // Creates the parent for files whose folder entry is absent or comes later
                        // in the archive.
                        fileDir.mkdirs();
                    }

                    // 文件输出流
                    FileOutputStream fileOutputStream = new FileOutputStream(zipFile);

                    // 缓冲区输出流
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize);

                    try {
                        // 写入文件
                        while ((count = zipInputStream.read(bufferByte, 0, bufferSize)) != -1) {
                            bufferedOutputStream.write(bufferByte, 0, count);
                        }

                        // 缓冲区输出流
                        bufferedOutputStream.flush();
                    } finally {
                        // 文件关闭
                        bufferedOutputStream.close();
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                    // An error in one entry stops the whole extraction: the zip is kept, and
                    // neither the deletion nor the follow-up step below runs.
                    return;
                }
            }

            zipInputStream.close();

        } catch (Exception err) {
            err.printStackTrace();
            Log.e("解压文件出错!!", "");
            return;
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException err) {
                err.printStackTrace();
            }
        }

        // Reached only after every entry was handled, so a failed extraction leaves the archive on
        // disk.
        file.delete(); // 删除压缩包
        // 在主线程处理ui事件
        Runnable runnable = new Runnable(){
            @Override
            public void run() {

                // After an update the game starts; after the first-install base package, the check
                // runs again so a newer package can be offered against the versions.json just
                // extracted.
                if (isFirst == false){
                    Intent intent = new Intent(LaunchActivity.this, KrMainActivity.class);
                    intent.putExtra("preloadPath", preloadPath);
                    startActivity(intent);
                    finish();
                }else {
                    // getLaunch set these to game0 for the first install; restoring the remote
                    // version lets the second pass compare and, if needed, download the right
                    // package.
                    versions = "game"+versionsNum+".zip";
                    zipUrl = HttpUrl+versions;            // 游戏资源压缩包url
                    preloadGame();
                }

            }
        };
        runOnUiThread(runnable);
    }

    /* 主菜单返回键回调  */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation dialog; confirming dismisses it and closes the launch screen,
        // cancelling just closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("게임 종료");
            dialog.setMessage("정말 게임을 종료하시겠습니까?");
            dialog.setCancelable(true);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    onResume();
                    finish();
                }
            });
            dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
        // False is returned for every key, including back, so the system's own key handling still
        // runs.
        return false; //默认返回 false
    }


    /* 权限说明对话框 */
    private void dialogview(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.activity_dialog, null);
        final Button b = view.findViewById(R.id.button);
        TextView t  = view.findViewById(R.id.textView0);
        TextView t1  = view.findViewById(R.id.textView1);
        TextView t2  = view.findViewById(R.id.textView2);
        t.setText("원활한 게임 플레이를 위해 아래의 권한이 필수적으로 필요합니다.\n");
        t1.setText("[필수] 저장공간 : 게임 저장을 위한 공간\n");
        t2.setText("* 필수 권한을 거부하는 경우 게임플레이가 불가능 합니다.\n* 철회 방법 : 설정 - 애플리케이션 관리 - 애플리케이션 선택 - 권한\n" + "메뉴에서 권한 동의 여부를 변경할 수 있습니다.\n"
                +" * 필수 권한을 거부하여 더 이상 게임 진행이 어려울 경우, 애플리케이션 권한메뉴에서 저장공간 권한을 허용하시면 다음 진행이 가능합니다.");

        // Not cancelable, so the only way out is the button, which leads to the permission
        // request.
        builder.setView(view).setCancelable(false).create();
        final AlertDialog dialog = builder.show();
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is checked again because it may have been granted meanwhile; the
                // dialog closes either way, and a request's answer arrives in
                // onRequestPermissionsResult with code 111.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(permissions, 111);
                    }
                }
                dialog.dismiss();
            }
        });

    }

    /* 确定是否需要更新 */
    private void dialogLaunch(){
        // Called from both getLaunch and getFileSizeByUrl; an early call finds a flag still false
        // and does nothing, and a call with both true sets up the prompt, setting the same texts
        // and listeners each time.
        if (isfileSize == true&& isVersionChecked == true) {

            ((TextView) findViewById(R.id.check_for_updates)).setText("");
            ((TextView) findViewById(R.id.download_prompt)).setText("총"+fileSizeString+"의 업데이트 파일이 있습니다.\n지금 다운로드를 하시겠습니까?");
            ((TextView) findViewById(R.id.download_prompt1)).setText("* 다운로드는 업데이트 시  1회만 진행됩니다.\n* 거부를 선택하시면 앱이 종료됩니다.\n* Wi-Fi 사용을 권장합니다.");
            findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
            findViewById(R.id.progressView).setVisibility(View.INVISIBLE);

            // The download uses zipUrl and dir as they are when the button is pressed.
            findViewById(R.id.downloadBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.downloadView).setVisibility(View.INVISIBLE);
                    findViewById(R.id.progressView).setVisibility(View.VISIBLE);
                    // 下在压缩包文件zipUrl
                    downloadGameRes(zipUrl, dir);
                }
            });

            // Declining closes the launch screen without downloading.
            findViewById(R.id.clossBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }


    public void getFileSizeByUrl( ) {
        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpurlcon = null;
                try {
                    URL url = new URL(zipUrl);  //文件的地址。
                    httpurlcon = (HttpURLConnection) url.openConnection();
                    // Only the status and Content-Length of a normal request are used; the body is
                    // not read, and disconnect in finally releases the connection.
                    int code = httpurlcon.getResponseCode();
                    // For any status other than 200 neither field is set, so the update prompt is
                    // not shown.
                    if(code == 200){
                        String  fileSize = "";
                        int size =  httpurlcon.getContentLength();//获取文件大小;
                        // The pattern always prints two decimals; thresholds are 1024, 1024² and
                        // 1024³, e.g. 5,242,880 bytes gives 5.00MB and 512 gives 512.00B.
                        DecimalFormat df = new DecimalFormat("#.00");
                        if (size == 0) {
                            fileSize = "0B";
                        } else if (size < 1024) {
                            fileSize = df.format((double) size) + "B";
                        } else if (size < 1048576) {
                            fileSize = df.format((double) size / 1024) + "KB";
                        } else if (size < 1073741824) {
                            fileSize =  df.format((double) size / 1048576) + "MB";
                        } else {
                            fileSize =  df.format((double) size / 1073741824) + "GB";
                        }

                        // The text is stored before the flag is set, so the prompt has a size to
                        // show once dialogLaunch sees the flag.
                        fileSizeString = fileSize;
                        isfileSize = true;
                        Runnable runnable = new Runnable(){
                            public void run() {
                                dialogLaunch();
                            }
                        };
                        runOnUiThread(runnable);

                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e("获取补丁!","文件大小出错!");
                }finally{
                    try {
                        if (httpurlcon != null) {
                            httpurlcon.disconnect();
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        };
        new Thread(runnable1).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
