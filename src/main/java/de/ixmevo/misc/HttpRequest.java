package de.ixmevo.misc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import de.dranorex.event.EventFlag;

/**
 * HttpRequest Class
 *
 * Handles generic requests to the API and processes the reply.
 *
 */
public class HttpRequest {

	/**
	 * Constant value for content type of normal posts.
	 */
	public String contentType = "application/x-www-form-urlencoded";

	/** Http connection object */
	protected HttpConnection connection;

	/** URL to perform a request to */
	private String url = null;

	/** Indicates whether POST or GET should be used */
	private boolean usePost = false;
	/** Alternative user agent string for requests */
	public String userAgent = null;
	/** Indicates whether the request is already closed */
	private boolean closed = false;

	public boolean verbose = false;
	/** Indicates, whether automatic redirects should be followed or not */
	public boolean followRedirects = false;
	public boolean encrypted = true;
	/** Indicates whether the request is currently active or not */
	public boolean active = false;
	public int chunkSize = 100;
	/** The last received response code */
	public int responseCode = -1;
	/** The last error code received throughout the procedure */
	private int errorCode = -1;

	/** Listener object that waits on events of this request */
	private EventFlag listener = null;
	/** A stream reader object that is used to read the response */
	private InputStreamReader reader = null;
	/** A basic input stream object that is used to read the response */
	private InputStream inputStream = null;
	/** A data input stream object that is used to read the response */
	private DataInputStream dataInput = null;
	/** The output stream to POST data to */
	private OutputStream outputStream = null;
	private boolean closing = false;
	private boolean finished = false;
	public long elapsedTime = 0;
	/** Length of the response */
	private int contentLength = 0;
	public static long lastResponseTime = 0;
	
	private int attempts = 0;
	private Timer timeoutTimer;
	private ExpiryTask timeoutTask;
	
	public boolean cancelled = false;
	

	/**
	 * Constructor, creates with URL to call and type of method to use
	 */
	public HttpRequest(String url, boolean postMethod){
		this.usePost = postMethod;
		this.url = url;
	}

	/**
	 * Opens the connection to the URL specified in the constructor method call.
	 */
	public void open() throws Throwable 
	{
		try
		{
			this.closed = false;
			this.cancelled = false;
			attempts = 0;
			AppConfig.startTime = new Date().getTime();
			
			// initialize the timeout timer
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			timeoutTimer = new Timer();
			
			// initialize the timeout task
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
			timeoutTask = new ExpiryTask(this);
			
			// Fires after two minutes unless close() cancels the timer first.
			timeoutTimer.schedule(timeoutTask, 120000L);

			String baseURL = null;
			String parameters = null;
			// Catch the parameters passed as part of the URL.
			int p = url.indexOf('?');
			if (p < 0){
				// No parameters
				baseURL = url;
			}
			else
			{
				// Parameters were given
				baseURL = url.substring(0, p);
				parameters = url.substring(p + 1);
			}
			String requestURL = baseURL;
			// Only the query part is encrypted; the base URL always stays readable.
			if(encrypted)
			{
				if(parameters!=null)
				{
					parameters = RsaBase64Encoder.encryptToBase64(parameters);
				}
				
			}
			String parametersBase64 = parameters;
			if(encrypted)
			{
				// Base64 output can contain '+', '/' and '=', which must be escaped inside a query
				// string or a form body.
				parametersBase64 = urlEncode(parametersBase64);
			}
			
			// An encrypted GET sends the whole query as the single parameter ep; an unencrypted
			// GET sends the original query back unchanged.
			if (usePost == false && parametersBase64 != null && encrypted)
			{
				requestURL = requestURL +"?ep="+parametersBase64;
			}
			else if(usePost == false && parametersBase64 != null){
				requestURL = requestURL + "?" + parametersBase64;
			}

			// Open connection depending on the method used: post or get
			if (usePost == true) {
				
				// READ_WRITE is needed so a POST can open an output stream; the third argument
				// asks for timeout exceptions.
				connection = (HttpConnection) Connector.open(requestURL,Connector.READ_WRITE,true );
			}
			else {
				
				connection = (HttpConnection) Connector.open(requestURL,Connector.READ,true);
			}

			// Add parameters if given.
			if ( (usePost == true) && (parametersBase64 != null) ){
				String encryptedParameters = parametersBase64;
				if(encrypted)
				{
					encryptedParameters = "ep="+parametersBase64;
				}
				// Content-Length must count bytes, not characters, so it is taken from the encoded
				// array.
				byte[] data = encryptedParameters.getBytes();
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setRequestProperty("Content-Length", String.valueOf(data.length));
				// add parameters
				outputStream = connection.openOutputStream();
				outputStream.write(data);
				outputStream.close();
			}
			else {
				connection.setRequestMethod(HttpConnection.GET);
			}
	
			// Get the response code
			responseCode = connection.getResponseCode();
			// This is static, so it holds the time of the latest response from any request.
			lastResponseTime = System.currentTimeMillis();
	
			// Only handle response codes that are equal to 200
			if (responseCode != HttpConnection.HTTP_OK)
			{
				// Close before throwing so the timer and connection are released; the catch below
				// rethrows ErrorCodeException unchanged.
				this.close();
				throw new ErrorCodeException(-105);
			}
	
			inputStream = connection.openInputStream();
	
			// Create reader on submitted stream, preferring UTF-8
			try
			{
				reader = new InputStreamReader(inputStream, "UTF-8");
			} 
			catch (UnsupportedEncodingException ex)
			{
				// fallback for all UTF-8 unaware handheld devices
				reader = new InputStreamReader(inputStream);
			}
	
			// Get the content length for later usage
			String contentLengthTmp = connection.getHeaderField("Content-Length");
			// A malformed header throws NumberFormatException, which is an
			// IllegalArgumentException and therefore maps to -103.
			if (contentLengthTmp != null) contentLength = Integer.parseInt(contentLengthTmp);
		}
		catch (Throwable t) 
		{
			// Cancellation outranks every other failure. The finally also throws -102 after a
			// successful open, replacing any pending result.
			if (cancelled) throw new ErrorCodeException(-102);
			if (t instanceof ErrorCodeException) throw t;
			if (t instanceof ConnectionNotFoundException) throw new ErrorCodeException(-106);
			else if (t instanceof SecurityException) throw new ErrorCodeException(-100);
			else if (t instanceof IllegalArgumentException) throw new ErrorCodeException(-103);
			else if (t instanceof IOException) throw new ErrorCodeException(-101);
			else throw new ErrorCodeException(-106);
		} 
		finally
		{
			if (cancelled) throw new ErrorCodeException(-102);
		}

	}

	/**
	 * Reads one bracket-terminated reply. For example, "0|ok^a^b]" yields fields ["0|ok","a","b"];
	 * the status field is checked and ["a","b"] is returned. Every exception inside is swallowed,
	 * so the outcome is decided afterwards from result and errorCode.
	 */
	public String[] readResponse() throws Throwable
	{
		String[] result = null;
		StringBuffer sb = new StringBuffer();
		char[] data = null;
		String encryptedResponse = "";

		int currentRead = -1;

		try
		{
			try
			{
				// Reading stops at the first ']', so anything after it stays unread.
				while((currentRead = reader.read())!=-1)
				{
					sb.append((char)currentRead);
					if(currentRead==']')
						break;
				}
				encryptedResponse = sb.toString();

				if(encryptedResponse!=null && encryptedResponse.length() > 0)
				{
					int lastIndexOfRHS = encryptedResponse.lastIndexOf(']');
					if(lastIndexOfRHS < 0)
						throw new ErrorCodeException(-101);
					// Drops the closing bracket and anything after it. A body without ']' ends up
					// as result null.
					encryptedResponse = encryptedResponse.substring(0, lastIndexOfRHS);	
					data = new char[encryptedResponse.length()];
					encryptedResponse.getChars(0, encryptedResponse.length(), data, 0);
					// splitChars drops empty fields, so "a^^b" gives two fields, not three.
					result = splitChars(data, '^');

					try
					{
						// The first field carries the status as "code|..."; only the part before
						// the first '|' is parsed.
						String[] responseCodeInfo = splitString(result[0], '|');
						errorCode = Integer.parseInt(responseCodeInfo[0]);

						if(errorCode!=0) throw new ErrorCodeException(errorCode);
					}
					catch (NumberFormatException ex)
					{
						throw new ErrorCodeException(-127);
					}
					catch (Throwable e3)
					{
						throw e3;
					}

				}
			}
			catch (Exception e1)
			{
				throw e1;
			}
		}
		catch (Throwable e1) {
			//could not decode response
		}
		
		// close() runs on every path, before any return or throw.
		close();
		
		// If the status is 0 and more fields follow, those fields are returned. A nonzero or
		// unparsable status, or a reply holding only the status field, gives null; the caller then
		// uses getErrorCode(). If nothing was parsed, -100 is thrown.
		if (result!=null && result.length > 1 && errorCode == 0) {
			// remove first result
			String[] realResult = new String[result.length - 1];
			System.arraycopy(result, 1, realResult, 0, realResult.length);
			return realResult;
		}
		else if (result==null) {
			throw new ErrorCodeException(-100);
		}
		return null;
	}

	public void close()
	{
		// Repeated calls do nothing until open() resets closed.
		if(closed)
			return;
		closing = true;
		finished = true;

		if (connection!=null)
		{
			// Each close swallows its own error, so one failing stream cannot keep the connection
			// or the timer alive.
			if (outputStream!=null)
			{
				try{outputStream.close();}
				catch (IOException e){}
				outputStream = null;
			}
			if (reader!=null)
			{
				try{reader.close();}
				catch (Exception e){}
			}
			if (inputStream!=null)
			{
				try{inputStream.close();}
				catch (Throwable e){}
			}
			if (dataInput!=null)
			{
				try{dataInput.close();}
				catch (Throwable e){}
			}
			try
			{
				connection.close();

			}
			catch (Exception e){}
			inputStream = null;
			connection = null;
			reader = null;
			dataInput = null;
		}
		
		// release the timeout timer
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		
		closed = true;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Universal string split function.
	 *
	 * @param original Original string to be split up
	 * @param seperator Delimiter character
	 *
	 * @return Array of strings containing the information that was delimited using the seperator given.
	 */
	public static String[] splitString(String original, char seperator){
		String[] result = null;
		Vector nodes = new Vector(0,1);
		String parsed;

		original.trim();

		int index = -1;
		int oldIndex = 0;

		String chunk = "";

		// Empty fields become " ". A doubled separator is consumed as one, so "a||b" gives
		// ["a","b"], while "a|||b" gives ["a"," ","b"]. A trailing separator adds no field, and an
		// empty input returns null.
		while ((index = original.indexOf(seperator, oldIndex)) != -1){
			parsed = original.substring(oldIndex, index);
			if (parsed.length() == 0) parsed = " ";
			nodes.addElement(parsed);
			if(index + 1 < original.length() && original.charAt(index + 1)==seperator)
				oldIndex = index + 2;
			else
				oldIndex = index + 1;
		}

		if (oldIndex < original.length()){
			parsed = original.substring(oldIndex);

			if (parsed.length() == 0) parsed = " ";
			nodes.addElement(parsed);
		}

		// Now convert to array if anything available
		if (nodes.isEmpty() == false){
			result = new String[nodes.size()];
			nodes.copyInto(result);
		}

		// Clean up
		nodes = null;
		original = null;

		return result;
	}

	/**
	 * Returns an a reference to the internal data input stream object that is used to read the response.
	 * @return Reference to the data input stream used for the connection.
	 */
	public DataInputStream getDataInput()
	{
		// No input stream available
		if (inputStream == null) return null;

		// Wrap the input stream
		dataInput = new DataInputStream(inputStream);

		// Return the reference
		return this.dataInput;
	}

	/**
	 * Empty fields are dropped entirely, so "^a^^b^" gives ["a","b"]. An input made only of
	 * separators, or an empty input, returns null.
	 */
	public static String[] splitChars(char[] chars, char seperator)
	{

		String[] result = null;
		Vector nodes = new Vector(0,1);
		
		StringBuffer sb = new StringBuffer();

		for(int i=0;i<chars.length;i++)
		{
			char c = chars[i];
			if(c!=seperator)
			{
				sb.append(c);
			}
			else
			{
				if(sb.length() > 0)
				{
					nodes.addElement(sb.toString());
					sb = new StringBuffer();
				}
			}
		}

		if(sb.length()!=0)
			nodes.addElement(sb.toString());

		if (nodes.isEmpty() == false)
		{
			result = new String[nodes.size()];
			nodes.copyInto(result);
		}

		nodes = null;
		chars = null;

		return result;
	}

	public static String urlEncode(String s)
	{
		return StringDecoder.urlEncode(s);
	}

	/**
	 * Sets a listener for this request.
	 */
	public void setListener(EventFlag listener)
	{
		this.listener = listener;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

}
