/*
 * Holds the JSON reply of the upload endpoint, with Gson filling the fields by their names;
 * ImagePoster reads only getError() and treats an empty string as success.
 */
package imageuploader.Model;

public class UploadResolution {

    /**
     * Has no default, so a reply without an error key leaves it null, which counts as failure.
     */
    private final String error;
    private String upload_name = "";
    private String type = "";
    private String size = "0";
    private String temp_filename = "";

    /* Constructor for Error-return
     */
    public UploadResolution(String error) {

        this.error = error;

    }

    /* Constructor for ok-return
     */
    public UploadResolution(String error, String upload_name, String type, String size, String temp_filename) {

        this.error = error;
        this.upload_name = upload_name;
        this.type = type;
        this.size = size;
        this.temp_filename = temp_filename;

    }

    public String getError() {
        return error;
    }

    public String getUpload_name() {
        return upload_name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getTemp_filename() {
        return temp_filename;
    }

}
