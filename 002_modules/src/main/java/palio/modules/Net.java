package palio.modules;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioParam;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.TCPConnector;
import palio.modules.core.Module;

import pl.com.obtalor.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Class containing common network functions.
 */
public final class Net extends Module {

    /**
     * Collection of network helpers for scripts: request data, raw TCP, HTTP, FTP and URL
     * metadata.
     */
    private static final String VERSION = "1.2.8";

    static {
        // Registers this class under the name "net" at class load.
        ModuleManager.registerModule("net", Net.class, 2);
    }
    
	@Override
	public final String getVersion() {
		return VERSION;
	}

	public Net(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

    /**
     * Returns remote client's IP adress.
     * 
     * @return remote client IP adress
     */
    public final String getClientIP() {
        // Reads from the instance bound to the current thread, not the module's own instance, so
        // it only works while serving a request.
        return (Instance.getCurrent()).getClientIP();
    }

    /**
     * Returns http request protocol.
     * 
     * @return request protocol (http/https)
     */
    public final String getQueryProtocol() {
        return (Instance.getCurrent()).getQueryProtocol();
    }

    /**
     * Returns http request host.
     * 
     * @return http request host
     */
    public final String getQueryHost() {
        return (Instance.getCurrent()).getQueryHost();
    }

    /**
     * Returns http request URI.
     * 
     * @return host request URI
     */
    public final String getQueryURI() {
        return (Instance.getCurrent()).getQueryURI();
    }

    /**
     * Returns http request parameters.
     *
     * @return host request parameters
     */
    public final String getQueryParams() {
        return (Instance.getCurrent()).getQueryParams();
    }

    /**
     * Returns hostname resolved from IP address
     * @param addressIP ip address
     * @return hostname, or null for a null address
     * @throws PalioException if the address cannot be resolved
     */
    public static String getHostName(String addressIP) throws PalioException{
        // Null in gives null out rather than an exception; an unresolvable name throws
        // PalioException.
        if (addressIP == null) return null;
        try {
            InetAddress address = InetAddress.getByName(addressIP);
            // getByName does not return null, so the null branch never applies; for an IP literal
            // getHostName does a reverse lookup and may return the literal itself.
            return (address != null ) ? address.getHostName() : null;
        } catch (UnknownHostException e) {
            throw new PalioException(e);
        }
    }

    /**
     * Wyconfiguruj połączenie TCP i zapisz do strumienia  
     * 
     * @param connector name of the connector from configuration file
     * @param data to be written
     * @throws PalioException
     */
    public void write(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, byte[] data) throws PalioException, UnsupportedEncodingException {
        ((TCPConnector) instance.getConnector(connector)).write(data);
    }

    /**
     * Wyconfiguruj połączenie TCP i zapisz do strumienia
     *
     * @param connector name of the connector from configuration file
     * @param data to be written
     * @throws PalioException
     */
    public void write(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String data) throws PalioException, UnsupportedEncodingException {
        ((TCPConnector) instance.getConnector(connector)).write(data);
    }

    /**
     * Odczytaj dane z podłączonego strumienia
     *
     * @param connector  name of the connector from configuration file
     * @param data       data passed to the connector's read
     * @return           data read by the connector
     * @throws           PalioException
     */
    public final byte[] read( @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, byte[] data ) throws PalioException, UnsupportedEncodingException {
        // The connector-based read and write use the configured TCP connector, unlike the host and
        // port overloads further down.
        return ((TCPConnector) instance.getConnector(connector)).read(data);
    }

    /**
     * Odczytaj dane z podłączonego strumienia
     *
     * @param connector  name of the connector from configuration file
     * @param data       data passed to the connector's read
     * @return           data read by the connector
     * @throws           PalioException
     */
    public String read( @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String data ) throws PalioException, UnsupportedEncodingException {
        return ((TCPConnector) instance.getConnector(connector)).read(data);
    }
    

    /**
     * Wyslij query do zadanego hosta i zwroc odpowiedz.
     * 
     * @param host
     *            remote host
     * @param port
     *            port where to send the query
     * @param query
     *            query to be sent
     * @return query's response
     * @throws IOException
     */
    public static byte[] read(String host, Long port, byte[] query) throws IOException {
        // A new connection per call, closed in finally; port is unboxed, so a null port throws
        // NullPointerException.
        Socket socket = new Socket(host, port.intValue());
        try {
            // A null query skips sending and only reads what the server sends.
            if (query != null) {
                OutputStream out = socket.getOutputStream();
                out.write(query);
                out.flush();
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // available() is only an initial capacity hint; the buffer grows as needed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.available());
            // Reads byte by byte until end of stream, so it returns only after the peer closes the
            // connection; a peer that keeps it open blocks this call indefinitely.
            for (int i = in.read(); i != -1; i = in.read())
                bytes.write(i);
            return bytes.toByteArray();
        } finally {
            socket.close();
        }
    }

    /**
     * Wyslij query do zadanego hosta (Fire and forget)
     * 
     * @param host
     *            remote host
     * @param port
     *            port where to send the query
     * @param data
     *            data to be sent
     * @throws IOException
     */
    public static void write(String host, Long port, byte[] data) throws IOException {
        // Fire and forget: no response is read and the socket is closed right after the flush.
        Socket socket = new Socket(host, port.intValue());
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } finally {
            socket.close();
        }
    }

    
    /**
     * Wykonuje zapytanie POST do serwera WWW.
     * W przypadku odpowiedzi innej niz 200 wyrzucany jest wyjatek PalioException
     * 
     * Np.:
     *		map = new HashMap();
     *		map.put("name", "value");
     *		Net.httpPost("http://localhost/aktuator.php", map);
     * 
     * @param url, params 
     * @return result
     * @throws HttpException, IOException
     */
    public static byte[] httpPost(String url, Map queryStringParams, Map postParams, String username, String password) throws HttpException, IOException, PalioException {
        
        // A new HttpClient per call, so no connections or cookies are shared between calls.
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);
        // Credentials are registered only if username is set; they apply to any host and realm for
        // this client.
        if (username!=null) {
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            method.setDoAuthentication(true);
        }
        // Retries up to 3 times on recoverable IO errors, but not once the request was fully sent,
        // so a POST is not repeated after delivery.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        try {
            if (queryStringParams!=null) {
                NameValuePair[] _params = new NameValuePair[queryStringParams.size()];
                int i = 0;
                for(Iterator it = queryStringParams.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    // Every value goes through toString, so a null value throws
                    // NullPointerException; map order decides parameter order.
                    _params[i++] = new NameValuePair(key.toString(), queryStringParams.get(key).toString());
                }
                method.setQueryString(_params);
            }
            if (postParams!=null) {           
                for(Iterator it = postParams.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    // Body parameters are sent form-encoded by PostMethod.
                    method.addParameter(key.toString(), postParams.get(key).toString());
                }
            }
            int statusCode = client.executeMethod(method);
            // Only 200 counts as success; other 2xx codes and redirects throw with the status
            // line.
            if (statusCode != HttpStatus.SC_OK)
                throw new PalioException(method.getStatusLine().toString());
            return method.getResponseBody();
        } finally {
            // Releases the connection even on failure; the body was already read into memory
            // above.
            method.releaseConnection();
        }
    }

    /**
     * Wykonuje zapytanie POST do serwera WWW.
     * W przypadku odpowiedzi innej niz 200 wyrzucany jest wyjatek PalioException
     * 
     * 
     * @param url, params 
     * @return result
     * @throws HttpException, IOException
     */
    public static byte[] httpPost(String url, Map postParams, String username, String password) throws HttpException, IOException, PalioException {
        // Cast to Map picks the five-argument overload instead of the RequestEntity one, which
        // would be ambiguous for a null literal.
        return httpPost(url, (Map)null, postParams, username, password);
    }
    
    /**
     * Wykonuje zapytanie POST do serwera WWW.
     * W przypadku odpowiedzi innej niz 200 wyrzucany jest wyjatek PalioException
     * 
     * Np.:
     *		map = new HashMap();
     *		map.put("name", "value");
     *		Net.httpPost("http://localhost/aktuator.php", map);
     * 
     * @param url, params 
     * @return result
     * @throws HttpException, IOException
     */
    public static byte[] httpPost(String url, Map postParams) throws HttpException, IOException, PalioException {
        return httpPost(url, (Map)null, postParams, null, null);
    }

    /**
     * Executes POST query with custom request body.
     *
     * @param url
     * @param request
     * @return result
     * @throws HttpException
     * @throws IOException
     */
    public static byte[] httpPost(String url, RequestEntity request, Map<String, String> headerParams, String username, String password) throws HttpException, IOException, PalioException {

        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);
        if (username != null) {
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            method.setDoAuthentication(true);
        }

        // headerParams is iterated unchecked, so it must not be null; pass an empty map for no
        // extra headers.
        for (Map.Entry<String, String> e : headerParams.entrySet()) {
            method.addRequestHeader(e.getKey(), e.getValue());
        }
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        try {
            // The entity is set inside try so the connection is released even if setting it fails.
            method.setRequestEntity(request);
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new PalioException(method.getStatusLine().toString());
            }
            return method.getResponseBody();
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Executes POST query with custom request body.
     *
     * @param url
     * @param request
     * @param headerParams
     * @return result
     * @throws HttpException
     * @throws IOException
     */
    public static byte[] httpPost(String url, RequestEntity request, Map<String, String> headerParams) throws HttpException, IOException, PalioException {
        return httpPost(url, request, headerParams, null, null);
    }

    /**
     * Wykonuje zapytanie GET do serwera WWW. W przypadku odpowiedzi innej niz
     * 200 wyrzucany jest wyjatek PalioException
     * 
     * @param url,
     *            params
     * @return result
     * @throws HttpException,
     *             IOException
     */
    public static byte[] httpGet(String url, Map params, String username, String password) throws HttpException, IOException, PalioException {
		// Same flow as httpPost: optional credentials for any host, 3 retries, only status 200
		// accepted.
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(url);
		if (username != null) {
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			method.setDoAuthentication(true);
		}
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        try {
			if (params != null) {
				NameValuePair[] _params = new NameValuePair[params.size()];
				int i = 0;
				for (Iterator it = params.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					_params[i++] = new NameValuePair(key.toString(), params.get(key).toString());
				}
				method.setQueryString(_params);
			}
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK)
                throw new PalioException(method.getStatusLine().toString());
            return method.getResponseBody();
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Wykonuje zapytanie GET do serwera WWW. W przypadku odpowiedzi innej niz
     * 200 wyrzucany jest wyjatek PalioException
     * 
     * @param url,
     *            params
     * @return result
     * @throws HttpException,
     *             IOException
     */
    public static byte[] httpGet(String url, Map params) throws HttpException, IOException, PalioException {
		return httpGet(url, params, null, null);
    }

    /**
     * Download with FTP protocol path to memory buffer.
     * 
     * @param host
     * @param port ,
     *            port may be null - then default 21 port is used
     * @param user
     * @param pass
     * @param path
     * @return file data as array of bytes, returned table can be easily stored
     *         in memory buffer - to get url to file stored inside memory
     *         buffer, one can use imager module.
     * @throws IOException
     */
    public static byte[] ftpGet(String host, Long port, String user, String pass, String path) throws IOException, PalioException {
        FTPClient ftp = new FTPClient();
        // Disables the check that the data connection comes from the same host as the control
        // connection.
        ftp.setRemoteVerificationEnabled(false);
        // A null port falls back to the standard FTP port 21.
        ftp.connect(host, (port != null ? port.intValue() : org.apache.commons.net.ftp.FTP.DEFAULT_PORT));
        try {
            // Each step checks the last reply code, since these FTPClient calls report failure
            // through the code rather than by throwing.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
                throw new PalioException("server reply code: " + ftp.getReplyCode());
            ftp.login(user, pass);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
                throw new PalioException("server reply code: " + ftp.getReplyCode());
            // Passive mode lets the client open the data connection, which works through
            // client-side firewalls; it sends nothing, so the following check repeats the previous
            // reply.
            ftp.enterLocalPassiveMode();
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
                throw new PalioException("server reply code: " + ftp.getReplyCode());
            // Binary mode keeps bytes unchanged; ASCII mode could rewrite line endings.
            ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
                throw new PalioException("server reply code: " + ftp.getReplyCode());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            ftp.retrieveFile(path, bos);
            // Flushing before toByteArray is needed, otherwise data still in the
            // BufferedOutputStream would be lost.
            bos.flush();
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
                throw new PalioException("server reply code: " + ftp.getReplyCode());
            return os.toByteArray();
        } finally {
            // Disconnect errors are swallowed so they cannot hide the result or the original
            // exception; no logout is sent.
            if (ftp.isConnected()) {
                try { ftp.disconnect(); } catch (IOException e) {}
            }
        }
    }

    public static Date getResourceModificationDate(String resourceUrl) throws IOException {
        URLConnection connection = (new URL(resourceUrl)).openConnection();
        long lastModified = connection.getLastModified();
        release(connection);
        // URLConnection reports an unknown date as 0, which becomes null here.
        return (lastModified == 0) ? null : new Date(lastModified);
    }

    public static String getResourceContentType(String resourceUrl) throws IOException {
        URLConnection connection = (new URL(resourceUrl)).openConnection();
        String contentType = connection.getContentType();
        release(connection);
        if (contentType == null) return null;
        int index = contentType.indexOf(';');
        // Drops parameters after ';', e.g. "text/html; charset=UTF-8" gives "text/html"; an index
        // of 0 leaves the value unchanged.
        return (index > 0)? contentType.substring(0, index) : contentType;
    }

    public static String getResourceHeaderField(String resourceUrl, String headerName) throws IOException {
        // Returns null when the header is absent.
        URLConnection connection = (new URL(resourceUrl)).openConnection();
        String header = connection.getHeaderField(headerName);
        release(connection);
        return header;
    }

    // The header getters above read what they need and swallow errors; an HTTP connection then
    // still holds its socket and unread body, which this closes.
    private static void release(URLConnection connection) {
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).disconnect();
    }
    
    public static List getRequestParameterNames() {
    	// Copies the names, so the list is independent of the request map; order follows the map's
    	// key set.
    	return new ArrayList(Instance.getCurrent().getRequest().getParameterMap().keySet());
    }
}
