/*
 * Lazily builds one process-wide Retrofit client for fetching a file share index parsed from JSON
 * and for downloading shared files. Every request takes its full URL through @Url, which overrides
 * the loopback base URL when absolute.
 */
package com.synenia.castscreen.screenshare.fileshare;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileShareClient {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed client
     * to other threads.
     */
    private static volatile FileShareClient instance;

    private FileShareApi fileShareApi;

    private FileShareClient(){
        // Connect and read time out after 6 seconds, and writes after 10 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(6000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(6000, TimeUnit.MILLISECONDS)
                .build();

        Retrofit fileShare = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        fileShareApi = fileShare.create(FileShareApi.class);
    }

    /**
     * The lock is only taken while instance is still null. The second check stops two racing
     * threads from both constructing a client.
     */
    public static FileShareClient getInstance(){
        if(instance == null){
            synchronized (FileShareClient.class){
                if(instance == null){
                    instance = new FileShareClient();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an unexecuted Call, so the caller picks execute or enqueue. Gson parses the body
     * into a FileShareIndex.
     */
    public Call<FileShareIndex> getFileIndex(String url){
        return fileShareApi.getFileIndex(url);
    }

    public Call<ResponseBody> getShareFile(String url){
        return fileShareApi.getShareFile(url);
    }

    private interface FileShareApi{
        @GET
        Call<FileShareIndex> getFileIndex(@Url String url);

        @GET
        @Streaming
        Call<ResponseBody> getShareFile(@Url String url);
    }
}
