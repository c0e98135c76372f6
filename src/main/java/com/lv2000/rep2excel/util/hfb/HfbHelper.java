/*
 * Downloads a URL into an Hfb. The bytes go into 64 KiB chunks in memory, and once more than 48
 * chunks exist and a base directory is given, they are moved to a temporary file. The rest of the
 * stream is appended there. The buffer class is then built by reflection from a cached or named
 * class. If that class lacks a concrete getFileLength_Long, it is treated as the older int-based
 * form: it is proxied to HfbOld and wrapped in OldHfbWrap. The Content-Type charset, when present,
 * is set on the result.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HfbHelper {

    /**
     * Downloads destUrl into a Hfb. The data is kept in memory, or, once it grows large, in a temporary file under baseDir.
     * 
     * @param destUrl URL to be downloaded
     * @param cookie cookie header value, may be null
     * @param suffix suffix of the temporary file
     * @param baseDir directory of the temporary file; null keeps all data in memory
     * @throws Exception
     */
    public static Hfb getHtmlFileBuffer(String destUrl, String cookie, final String suffix, String baseDir)
            throws Throwable {
        // Create a url connect object
        final int BUFFER_SIZE = 8096;
        String tempFileName = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        HttpURLConnection httpUrlConn = null;
        URL url = null;
        byte[] buf = new byte[BUFFER_SIZE];
        int size = 0;
        try {
            url = new URL(destUrl);
            if (destUrl.toLowerCase().startsWith("https://") == true) {
                String version = System.getProperty("java.version");//read from system properties; System.getenv does not have it
                httpUrlConn = (HttpsURLConnection) url.openConnection();
                // Only on runtimes whose version string starts with "1.6" is a
                // TLSSocketConnectionFactory installed; other versions keep the default socket
                // factory.
                if (version.startsWith("1.6") == true) {
                    ((HttpsURLConnection) httpUrlConn).setSSLSocketFactory(new TLSSocketConnectionFactory());//on Java 6, make the TLS socket
                }
            } else {
                httpUrlConn = (HttpURLConnection) url.openConnection();
            }
            // The cookie is sent as a "cookie" request header only when the caller supplies one.
            if (cookie != null) {
                httpUrlConn.setRequestProperty("cookie", cookie);
            }
            httpUrlConn.connect();
        } catch (Exception e) {
        	Log log = LogFactory.getLog(HfbHelper.class);
            log.error("ERR: Failed to open the connection.", e);
            String info = getErrorInfoFromException(e);
            // Keeps the wrapped exception message bounded; a 5000-character trace is cut to its
            // first 1200 characters.
            if (info.length() > 1200) {
                info = info.substring(0, 1200);
            }
            String extra = "";
            // Adds a runtime-version hint only for HTTPS URLs whose SSLException message contains
            // "protocol_version" after its first character.
            if (destUrl.toLowerCase().startsWith("https://") == true && e instanceof SSLException && e.getMessage() != null && e.getMessage().indexOf("protocol_version") > 0) {
                extra = "(Recommend Java 8+, cur: " + System.getProperty("java.version") + ")";
            }
            throw new Exception("Failed to open the connection. URL:" + destUrl + " " + extra + " More info:" + e.getClass().getName() + ": " + e.getMessage() + ". Stack: " + info, e);
        }
        // Content-Type is read here but used only after the buffer object exists, because the
        // charset is set on that object.
        String contentType = httpUrlConn.getHeaderField("Content-Type");//get response HEADER
        // Convert file to char stream
        bis = new BufferedInputStream(httpUrlConn.getInputStream());
        boolean toMemery = true;
        ArrayList<byte[]> dataList = new ArrayList<byte[]>();
        byte[] curByteBuffer = null;
        // Fill count of the newest chunk. It is used when spilling to disk so that only the used
        // part of the last chunk is written.
        int byteLenInCurByteBuffer = Hfb.LENGTH_OF_BYTE_BUFFER;//for last.
        long totalSize = 0;
        try {
            while ((size = bis.read(buf)) != -1) {
                if (toMemery) {
                    for (int i = 0; i < size; i++) {
                        // A new chunk starts when none exists yet or the current one is full. For
                        // example, the byte at index 65536 opens the second chunk at position 0.
                        if (curByteBuffer == null || byteLenInCurByteBuffer >= Hfb.LENGTH_OF_BYTE_BUFFER) {
                            curByteBuffer = new byte[Hfb.LENGTH_OF_BYTE_BUFFER];
                            dataList.add(curByteBuffer);
                            byteLenInCurByteBuffer = 0;
                        }
                        curByteBuffer[byteLenInCurByteBuffer] = buf[i];
                        byteLenInCurByteBuffer++;
                        totalSize++;
                    }
                    // The check runs after each whole read. Spilling therefore starts once a 49th
                    // chunk exists, that is, after more than 48 * 65536 = 3145728 bytes.
                    if (dataList.size() > 48) {
                        // read str from URL inputstream, write them to temp file, don't waster memory
                        // Create a temporary file, write the downloaded file
                        if (baseDir != null) {
                            File dirFile = new File(baseDir);
                            // The file name has the prefix "r2e" and the caller's suffix. deleteOnExit
                            // removes the file when the JVM exits.
                            File temp = File.createTempFile("r2e", "." + suffix, dirFile);
                            tempFileName = temp.getPath();
                            temp.deleteOnExit();
                            fos = new FileOutputStream(temp);
                            for (int i = 0; i < dataList.size(); i++) {
                                byte[] curBuffer = dataList.get(i);
                                // Full chunks are written whole, and the last one only up to
                                // byteLenInCurByteBuffer, so the file holds exactly totalSize bytes.
                                if (i < dataList.size() - 1) {
                                    fos.write(curBuffer, 0, Hfb.LENGTH_OF_BYTE_BUFFER);
                                } else {
                                    fos.write(curBuffer, 0, byteLenInCurByteBuffer);
                                }
                            }
                            // Further data goes straight to the temporary file
                            toMemery = false;
                        }
                    }
                } else {
                    // After the switch, each read goes straight to the file and totalSize is no longer
                    // counted.
                    fos.write(buf, 0, size);
                }
            }
        } finally {
            // fos stays null when the data never left memory. The streams and the connection are
            // closed also when the download fails.
            if (fos != null) {
                fos.close();
            }
            bis.close();
            httpUrlConn.disconnect();
        }
        // Create a HtmlFileBuffer object, return as the return value
        Hfb ret = null;
        // toMemery is still true if the data stayed under the threshold or no baseDir was given.
        if (toMemery) {
            ret = getHtmlFileBufferMem(dataList, (int) totalSize);
        } else {
            ret = getHtmlFileBuffer(tempFileName);
        }
        // Example: "text/html; charset=UTF-8" splits into "text/html" and " charset=UTF-8". The
        // name is trimmed to "charset", so the value "UTF-8" is set.
        if (contentType != null && contentType.length() > 0) {
            String items[] = contentType.split(";");
            for (String s : items) {
                if (s.indexOf("=") >= 0) {
                    int idx = s.indexOf("=");
                    String name = s.substring(0, idx).trim();
                    // Everything after the first '=' is taken as the value, unchanged.
                    String value = s.substring(idx + 1);
                    if (name.equalsIgnoreCase("charset")) {
                        ret.setCharsetString(value);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * These stay null until the first lookup by name or a setter call, and are reused afterwards.
     */
    static Class classHtmlFileBufferDisk;
    static Class classHtmlFileBufferMem;

    /**
     * Sets the class used for disk based buffers.
     *
     * @param theClass
     */
    public static void setClassHtmlFileBufferDisk(Class theClass) {
        // The class must offer a public constructor taking a String, as getHtmlFileBuffer(String)
        // requires.
        classHtmlFileBufferDisk = theClass;
    }

    /**
     * Sets the class used for memory based buffers.
     *
     * @param theClass
     */
    public static void setClassHtmlFileBufferMem(Class theClass) {
        // The class must offer a public constructor taking (ArrayList, int), as
        // getHtmlFileBufferMem requires.
        classHtmlFileBufferMem = theClass;
    }

    /**
     *  Whether the class has a public no-arg method of this name.
     *
     * @param testClass
     * @param methodName
     * @return
     */
    private static boolean hasMethod(Class testClass, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones.
            testClass.getMethod(methodName);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Whether the named no-arg method exists and is not abstract.
     *
     * @param testClass
     * @param methodName
     * @return
     */
    private static boolean hasConcreteImplementation(Class testClass, String methodName) {
        if (!hasMethod(testClass, methodName)) {
            return false;
        }
        try {
            Method method = testClass.getMethod(methodName);
            // A method that is found but declared abstract counts as absent. This is how
            // getFileLength_Long separates the two buffer generations.
            return !Modifier.isAbstract(method.getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    //wrap an object into a proxy of the given interface, calls are matched by method name and parameter types.
    public static <T> T adapt(final Object t1Instance, final Class<T> t2Interface) {
        // A null instance gives null instead of a proxy.
        if (t1Instance == null) {
            return null;
        }
        if (t2Interface.isInterface() == false) {
            throw new IllegalArgumentException(t2Interface + " is not an interface");
        }
        return (T) Proxy.newProxyInstance(t2Interface.getClassLoader(), new Class[] { t2Interface }, new InvocationHandler() {
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                // The lookup happens on every call, by the interface method's name and parameter
                // types on the instance's runtime class. A method missing there fails only when it
                // is called.
                final Method targetMethod = t1Instance.getClass().getMethod(method.getName(), method.getParameterTypes());
                // Exceptions from the target come back wrapped by reflection in
                // InvocationTargetException.
                return targetMethod.invoke(t1Instance, args);
            }
        });
    }

    /**
     * Disk based HtmlFileBuffer provider.
     *
     * @param filePath
     * @return
     */
    public static Hfb getHtmlFileBuffer(String filePath) throws Throwable {
        Class testClass = classHtmlFileBufferDisk;
        String className = "com.lv2000.rep2excel.util.hfb.HtmlFileBufferDisk";
        // The default class is loaded by name on first use and cached for later calls.
        if (testClass == null) {
            testClass = Class.forName(className);
            classHtmlFileBufferDisk = testClass;
        }
        if (filePath != null) {
            Constructor cc = testClass.getConstructor(String.class);
            Object obj = null;
            try {
                obj = cc.newInstance(filePath);
            } catch (InvocationTargetException e) {
                // Rethrows the constructor's own exception instead of the reflection wrapper.
                throw e.getCause();
            }
            // Implementations without a concrete getFileLength_Long are reached through an HfbOld
            // proxy, and OldHfbWrap keeps the file path.
            if (hasConcreteImplementation(testClass, "getFileLength_Long") == false) {
                //Old HtmlFileBufferDisk does not implement the Hfb interface, wrap it via HfbOld
                HfbOld hfb = adapt(obj, HfbOld.class);
                return new OldHfbWrap(hfb, filePath);
            } else {
                //New HtmlFileBufferDisk implement the Hfb interface
                return (Hfb) obj;
            }
        } else {
            // A null path yields null without loading or constructing anything.
            return null;
        }
    }

    private static Hfb getHtmlFileBufferMem(ArrayList<byte[]> dataList, int totalSize) throws Exception {
        Class testClass = classHtmlFileBufferMem;
        String className = "com.lv2000.rep2excel.util.hfb.HtmlFileBufferMem";
        if (testClass == null) {
            testClass = Class.forName(className);
            classHtmlFileBufferMem = testClass;
        }
        Constructor cc = testClass.getConstructor(ArrayList.class, int.class);
        Object obj = null;
        try {
            obj = cc.newInstance(dataList, totalSize);
        } catch (InvocationTargetException e) {
            // Passes on the constructor's own exception instead of the reflection wrapper.
            throw (Exception) (e.getCause());
        }
        if (hasConcreteImplementation(testClass, "getFileLength_Long") == false) {
            //Old HtmlFileBufferMem does not implement the Hfb interface, wrap it via HfbOld
            HfbOld hfb = adapt(obj, HfbOld.class);
            // The limit is 1024 * 1024 * 1024 * 2 = 2147483648 bytes, computed with long operands.
            if (hfb.getFileLength() >= 1024l * 1024l * 1024l * 2l) {
                throw new Exception("To support files larger than 2GB, please upgrade to 3.00");
            }
            // Memory buffers have no local file, so the wrapper's path is null.
            return new OldHfbWrap(hfb, null);
        } else {
            //New HtmlFileBufferMem implement Hfb interface
            return (Hfb) obj;
        }
    }

    public static String getErrorInfoFromException(Exception e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Captures the full stack trace text, including causes, as one string.
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e2) {
            return "failed to call getErrorInfoFromException";
        }
    }
}
