package svt.PassPro.helpers;

import java.io.File;

public class Constants {

    /**
     * The folder the program was started in, with a trailing separator; config.ini and log.txt
     * are there.
     */
    public static final String ApplicationDirectoryPath = System.getProperty("user.dir") + File.separator;
}
