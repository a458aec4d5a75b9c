// Stand-in for the host platform's class: the attachment file service opens local files.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return new FileInputStream(url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
