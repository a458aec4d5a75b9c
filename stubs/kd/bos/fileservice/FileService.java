// Stand-in for the host platform's interface: the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String url);
}
