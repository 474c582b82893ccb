/*
 * Sends one file to an upload URL as a multipart POST and reports whether the server accepted it.
 * Each call builds its own HTTP client, names the part "image" and reads the reply as JSON into
 * UploadResolution. It counts success only for status 200 with an empty error field; every other
 * outcome returns false.
 */
package imageuploader.Helpers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import imageuploader.Model.UploadResolution;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import svt.PassPro.helpers.Log;

public class ImagePoster {

    public static Boolean postData(String url, String fileName) {
        Boolean retVal = false;

        // A new client is made per call, and the finally block shuts its connection manager down
        // whatever happens.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpPost httppost = new HttpPost(url);

        File file = new File(fileName);

        String ext = FilenameUtils.getExtension(fileName);
        ContentType ct = ContentType.create("image/jpeg");
        // The extension test is case-sensitive, so only lowercase .cr is sent as an octet stream;
        // everything else, .png included, is labelled image/jpeg.
        if (ext.equals("cr")) {
            ct = ContentType.APPLICATION_OCTET_STREAM;
        }
        MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
        // The part's file name is the whole path passed in, not just its last component.
        FileBody fileBody = new FileBody(file, ct, fileName);
        mpEntity.addPart("image", fileBody);
        httppost.setEntity(mpEntity.build());

        try {
            HttpResponse response = client.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            // A non-200 status returns false without logging anything.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                if (resEntity != null) {
                    String res = EntityUtils.toString(resEntity);
                    Gson gson = new Gson();
                    UploadResolution resolution = null;
                    try {
                        resolution = gson.fromJson(res, UploadResolution.class);
                        // An empty body makes Gson return null, and a missing error field leaves
                        // the field null; both fail this test and are logged.
                        if (resolution != null && "".equals(resolution.getError())) {
                            retVal = true;
                        } else {
                            Log.logToFile_error("Upload error: " + (resolution == null ? null : resolution.getError()) + "; returned msg:" + res);
                        }

                    } catch (JsonSyntaxException ex) {
                        Log.logToFile_error("Upload error: " + ex.getMessage() + " Msg: " + res);

                    }

                }

                if (resEntity != null) {
                    resEntity.consumeContent();
                }

            }

        } catch (IOException ex) {
            Log.logToFile_error(ex.getMessage() + ": " + ex.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }

        return retVal;
    }

}
