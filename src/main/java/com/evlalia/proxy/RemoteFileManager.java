package com.evlalia.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The RemoteFileManager is called via the public API provided by the PipelinePilotServer class, and 
 * provides methods for download, uploading, deleting and managing files on a remote server.
 * See the corresponding infrastructural methods provided on the EvlaLiaFile of the Pipeline Pilot SOAP API
 * for more information.
 */
public final class RemoteFileManager {
    // the file connection to the server
    private IFile file = null;

    // the server we're working with
    private PipelinePilotServer server = null;


    /**
     * Both collaborators are kept for the life of the manager. SOAP calls go through file, and
     * configuration and session lookups go through server.
     */
    RemoteFileManager(PipelinePilotServer server, IFile file) throws PipelinePilotException {
        this.server = server;
        this.file = file;
    }

    public String getEvlaLiaRoot() throws PipelinePilotException {
    	return server.getServerConfig().getLocalRoot();
    }

    public String getEvlaLiaUsersRoot() throws PipelinePilotException {
    	return server.getServerConfig().getLocalUsersRoot();
    }       

    /**
     * verifies if file/folder exists on given server
     * 
     * @param fileFolderOrURLPath, path to a file, folder, or URL
     */

    public boolean doesFileExist(String fileFolderOrURLPath) throws PipelinePilotException {
    	boolean check = false;
    	try {
    		// Only "http" is tested because it is also a prefix of "https". Any path starting with
    		// those letters is treated as a URL.
    		String urlTest = fileFolderOrURLPath.trim().toLowerCase();
    		if(urlTest.startsWith("http") || urlTest.startsWith("https")){
    			URL query = new URL(fileFolderOrURLPath);
    			HttpURLConnection connection = (HttpURLConnection) query.openConnection();
    			connection.setRequestProperty("X-Pilot-Session", server.getSession().getSessionID());
    			// Opening the input stream performs the request. An error status makes it throw an
    			// IOException, which leaves check false instead of raising.
    			connection.getInputStream().close();
    			check = true;
    		} else {
    			check = file.doesFileExist(fileFolderOrURLPath);
    		}
    	}
    	catch (RemoteException e) {
    		// Only SOAP failures are reported as exceptions. Network failures on the URL branch
    		// yield false.
    		throw new PipelinePilotException ("Error occurred while verifying whether a file exists on the server\n", e);
    	}
    	catch (IOException e) {}

    	return check;
    }

    /**
     * deletes file if file is present on the server
     * 
     * @param fileName, path to the file to be deleted
     */
    public void deleteFile(String fileName) throws PipelinePilotException {

    	try {
    		file.deleteFile(fileName);
    	}
    	catch (Exception e)  {
    		PipelinePilotException.handleException(e,"Error occurred while deleting file: "+fileName);
    	} 
    }


    /**
     * This returns the file properties of the files within a folder.
     * If the server returns no contents, an empty array is returned.
     * 
     * @param folderPath
     */  
    public FileData[] getFolderContents(String folderPath) throws PipelinePilotException{

    	FileData[] data = null;

    	try {
    		data = file.getFolderContents(folderPath);
    	}
    	catch (RemoteException e) {
    		throw new PipelinePilotException ("Error occurred while getting folder contents", e);
    	}

    	// Callers can rely on a non-null array even when the server sends none.
    	if (data == null) data = new FileData[0];

    	return data;
    }



    /**
     * This downloads a file existing on a server to the specified local file.  
     * WARNING: This modifies the local file on the client.
     * 
     * @param filePath
     * @param localFile
     */ 
    public void downloadFile(String filePath, File localFile) throws PipelinePilotException, FileNotFoundException, IOException, MalformedURLException {
    	// Unlike doesFileExist, the path is not trimmed, so leading whitespace sends it down the
    	// server-path branch.
    	String location = filePath.toLowerCase();
    	if(location.startsWith("http") || location.startsWith("https")){
    		URL urlPath = new URL(filePath);
    		downloadURL(urlPath, localFile);
    	} else {
    		//	Attempt to use fast CGI download if it is an option
    		if(file.canTransferViaCGI()){
    			// If it worked return, if it didn't work then default to soap version
    			if(downloadViaCGI(filePath, localFile)){
    				// The CGI copy has already written localFile, so the SOAP step must be
    				// skipped.
    				return;
    			} else {
    				System.err.println("Error downloading via CGI, trying soap");
    			}
    		}

    		//	If we got here then CGI is not an option (or didn't work)
    		byte[] content = downloadFile(filePath);
    		// The SOAP fallback holds the whole file in memory before writing it. Writing
    		// truncates whatever a failed CGI attempt left in localFile.
    		bytesToFile(content, localFile);
    	}
    }

    private void downloadURL (URL urlPath, File localFile) throws IOException, PipelinePilotException {
		InputStream resultStream = null;
		BufferedOutputStream localStream = null;
		try {
			byte[] buffer = new byte[10240];
			int numberOfBytesRead = 0;

			HttpURLConnection connection = (HttpURLConnection) urlPath.openConnection();
			connection.setRequestProperty("X-Pilot-Session" , server.getSession().getSessionID());
			resultStream = connection.getInputStream();
			localStream = new BufferedOutputStream(new FileOutputStream(localFile));

			while((numberOfBytesRead = resultStream.read(buffer)) > 0){
				localStream.write(buffer, 0, numberOfBytesRead);
			}
		} finally {
			if(resultStream != null) resultStream.close();
			if(localStream != null) localStream.close();
		}
    }

	private boolean downloadViaCGI(String remotePath, File localFile) throws IOException {
		boolean successful = false;
		FileOutputStream fileStream = null;
		InputStream inputStream = null;
		try {
			// Path and session ID are URL-encoded because they travel as query parameters.
			// compress=1 asks for a compressed body, whose actual encoding is read from
			// Content-Encoding below.
			String downloadURL = server.getServerConfig().getEvlaLiaDownloadEndPoint()
					+ "?filename="
					+ URLEncoder.encode(remotePath, "UTF-8")
					+ "&SID="
					+ URLEncoder.encode(this.server.ppSession.getSessionID(), "UTF-8")
					+ "&compress=1";
			URLConnection urlConnection = new URL(downloadURL).openConnection();
			if (HttpURLConnection.class.isInstance(urlConnection) ) {
				HttpURLConnection http = (HttpURLConnection)urlConnection;
				// A non-2xx status returns false before any bytes are written, leaving the caller
				// to use SOAP.
				if (http.getResponseCode() >= 300 || http.getResponseCode() < 200)
					return false;
			}

			inputStream = urlConnection.getInputStream();
	
	        boolean compressed = false;
	        boolean gzipCompressed = false;
	        // Any other or absent Content-Encoding is copied through unchanged.
	        if ("deflate".equals(urlConnection
	                .getContentEncoding())) {
	            compressed = true;
	        } else if ("gzip".equals(urlConnection
	                .getContentEncoding())) {
	            compressed = true;
	            gzipCompressed = true;
	        }
			Inflater streamInflater = new Inflater(gzipCompressed);
			
			fileStream = new FileOutputStream(localFile);
			int inputSize = 4096;
			byte[] buffer = new byte[inputSize];
			byte[] data = new byte[inputSize];
			inputSize = inputStream.read(buffer, 0, buffer.length);
			while (inputSize > 0) {
	            if (compressed) {
	                streamInflater.setInput(buffer, 0, inputSize);
	                // Drain everything the inflater can produce from this chunk before setInput is
	                // called with the next one.
	                while (!streamInflater.needsInput()) {
	                    int outputSize = streamInflater.inflate(data);
	                    fileStream.write(data, 0, outputSize);
	                }
	            } else {
	                fileStream.write(buffer, 0, inputSize);
	            }
	            inputSize = inputStream.read(buffer, 0, buffer.length);
	        }
			// Reached only when the whole stream was copied. Any exception instead returns false,
			// so downloadFile falls back to SOAP.
			successful = true;
		} catch(Exception e) {
			// Return false and make the code move onto the default action
			System.err.println("Error downloading via CGI, trying soap");
		}
		finally {
			// Close errors are not caught and propagate as IOException, even after a successful
			// copy.
			if(fileStream != null){
				fileStream.close();
			}
			if(inputStream != null){
				inputStream.close();
			}
		}
		
		return successful;
	}



    /**
     * retrieves properties of the file
     * 
     * @param folderPath
     * @param fileName
     */
    public FileData getFileStats(String folderPath, String fileName) throws PipelinePilotException{
        FileData[] files = getFolderContents(folderPath);
        // Matching is case-insensitive and the last matching entry wins. The result is null when
        // nothing matches.
        FileData retval = null;
        if (files != null)
            for (int i=0; i<files.length; i++)
                if (files[i].getName().equalsIgnoreCase(fileName))
                	retval = files[i];
        return retval;
    }


    /**
     * Upload a file to the remote server
     * 
     * @param newFolderPath
     * @param file
     * @param overwrite
     */
    public String uploadFileSmart(String newFolderPath, File file, boolean overwrite)
    	throws PipelinePilotException, FileNotFoundException, IOException {

        String name = file.getName();
        String serverFilePath = newFolderPath + "/" + name;
        // Uploads when overwrite is set, when the target does not exist yet, or when
        // hasFileChangedOnServer reports a difference. The path is returned whether or not an
        // upload happened.
        if (overwrite || !this.doesFileExist(serverFilePath)
                || hasFileChangedOnServer(newFolderPath, file)) {
        	uploadFileForced(newFolderPath, file, true);
        }
        return serverFilePath;
    }



    /**
     * downloads given file as a bytestream
     * 
     * @param filePath, path/name of file to download
     */
    private byte[] downloadFile(String filePath) throws PipelinePilotException {
    	try {
    		return file.downloadFile(filePath);
    	}
    	catch (RemoteException e) {
    		throw new PipelinePilotException ("Error occurred while downloading file from server", e);
    	}
    }


    /**
     * verifies if the specified local file is different than the remote file on the server
     * 
     * @param remoteFolderPath
     * @param localFile
     */
    private boolean hasFileChangedOnServer(String remoteFolderPath, File localFile) throws PipelinePilotException {

        // Starts as changed, so a missing local file or a missing remote entry both count as a
        // change.
        boolean isChanged = true;

        if (localFile != null && localFile.exists()) {
        	String localFileName = localFile.getName();
        	FileData fileData = getFileStats(remoteFolderPath, localFileName);
        	if (fileData != null && fileData.getName().equalsIgnoreCase(localFileName)) {
        		// Only sizes are compared, as strings. A local length of 2048 and a remote size "
        		// 2048 " both become "2048" and count as unchanged, whatever the contents.
        		String remoteSize = fileData.getSize().trim();
        		String localSize = "" + localFile.length();

                if (localSize.equals(remoteSize))
                    isChanged = false;
            }

        }
        return isChanged;
    }

    /**
     * uploads the file to the server and forces overwrite if file already exists on server
     * 
     * @param folderPath
     * @param file
     * @param overwrite
     */

    public void uploadFileForced(String folderPath, File file, boolean overwrite) throws PipelinePilotException, FileNotFoundException, IOException {
    	// The remote path always uses "/", regardless of the local platform separator.
    	String remotePath = folderPath + "/" + file.getName();

    	// Without overwrite, an existing remote file is left untouched.
    	if (overwrite || ! doesFileExist(remotePath)) {
        	//	Attempt to use fast CGI upload if it is an option
        	if(this.file.canTransferViaCGI()){
        		// If it worked return, if it didn't work then default to soap version
        		if(uploadViaCGI(file, folderPath)){
        			// The CGI upload succeeded, so the chunked SOAP upload must not run.
        			return;
        		} else {
    				System.err.println("Error uploading via CGI, trying soap");
        		}
        	}
    		// Assuming each read fills the buffer, a 2500000-byte file goes up as chunks of
    		// 1024000, 1024000 and 452000 bytes.
    		int chunkSize = 1024000;
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            int numOfChunks = 0;
            int bytesRead;
            byte [] readBuffer = new byte[chunkSize];

            try {
            	// An empty file never enters the loop, so nothing is sent over SOAP for it.
            	while((bytesRead = buf.read(readBuffer)) > 0) {
            		byte[] uploadBuffer;
	               	numOfChunks++;
	               	// A short read is copied to an exact-size array so stale bytes from an earlier
	               	// chunk are not sent. Full chunks pass readBuffer itself, which the next read
	               	// refills.
	               	if (chunkSize > bytesRead) {
            			// just fill a new buffer directly with the read bytes
            			uploadBuffer = new byte[bytesRead];
            			System.arraycopy(readBuffer, 0, uploadBuffer, 0, bytesRead);
	               	}
	               	else
	               		uploadBuffer = readBuffer;
	               	
	               	// The first chunk replaces the remote file and every later one is appended, so
	               	// chunks must go in read order.
	               	boolean append = (numOfChunks > 1);
	               	uploadFile(remotePath, uploadBuffer, append);
            	}
            } finally {
            	buf.close();
            }
        }
    }

    
    /**
     * Builds a multipart/form-data POST by hand. Each section is started by addPostSection and
     * filled by appendData, then endPostSection closes the body and reads the status.
     */
    private class PostMIME {
    
    	private static final String CRLF = "\r\n";
        private static final String DASHES = "--";
        private static final String QUOTE = "\"";

        private static final int BUFFER_SIZE = 1024;
        
        private byte[] buffer; 
        private byte[] compressionBuffer;

        private String 	boundary;
        private HttpURLConnection http = null; // the connection to the server
        private OutputStream outputStream = null;

        private boolean firstSection = true;
        private String encoding = null;
        
        public PostMIME(final String serverURL, final String bound) throws IOException {
        	buffer = new byte[BUFFER_SIZE];
        	compressionBuffer = new byte[BUFFER_SIZE];
        	// The header carries the bare boundary, while lines in the body carry it prefixed with
        	// "--".
        	boundary = DASHES + bound;
        	URLConnection urlConnection = (new URL(serverURL)).openConnection();
    		if (HttpURLConnection.class.isInstance(urlConnection) ) {
    			http = (HttpURLConnection)urlConnection;
    			http.setRequestMethod("POST");
    			http.setDoOutput(true);
    			http.setInstanceFollowRedirects(false);
    			http.setUseCaches(false);
    			http.setRequestProperty("Content-Type",
    			"multipart/form-data; boundary=" + bound);
    			http.setRequestProperty("Cache-Control", "no-cache");
        		// All request headers must be set before getOutputStream, which opens the
        		// connection.
        		outputStream = http.getOutputStream();
    		}
    		else {
    			// Non-HTTP URLs are rejected. uploadViaCGI treats this IOException as a failed CGI
    			// attempt.
    			throw new MalformedURLException();
    		}
        }

        public void addPostSection(final String name, final String mimeType, final String fileName, final String contentEncoding) 
        	throws IOException {
        	// A fresh buffered wrapper is used per section. The flush at the end pushes the
        	// headers to the shared stream before appendData writes the body directly.
        	BufferedOutputStream outputStream = new BufferedOutputStream(this.outputStream, BUFFER_SIZE);
        	PrintStream printStream = new PrintStream(outputStream);
        	// The CRLF before each later boundary ends the previous section's data. The first
        	// boundary has none.
        	if (firstSection)
        		firstSection = false;
        	else
        		printStream.print(CRLF);
        	
        	// Write the boundary
        	printStream.print(boundary);
        	printStream.print(CRLF);

        	// write the content disposition
        	printStream.print("Content-Disposition: form-data; name=");
        	printStream.print(QUOTE);
        	printStream.print(name);
        	printStream.print(QUOTE);
        	if (null != fileName && fileName.length() > 0) {
            	printStream.print("; filename=");
            	printStream.print(QUOTE);
            	printStream.print(fileName);
            	printStream.print(QUOTE);
        	}
        	printStream.print(CRLF);
        	
        	// write the mime type for this section
        	if (null != mimeType && mimeType.length() > 0) {
            	printStream.print("Content-Type: ");
            	printStream.print(mimeType);
            	printStream.print(CRLF);
        	}
        	
        	if (null != contentEncoding && contentEncoding.length() > 0) {
        		printStream.print("Content-Encoding: ");
        		printStream.print(contentEncoding);
        		printStream.print(CRLF);
        	}
        		
        	// blank line ends the section headers
        	printStream.print(CRLF);
        	
        	printStream.flush();
        	// The encoding applies to appendData calls until the next section is started.
        	encoding = contentEncoding;
        }
        
        public void appendData(final String data) throws IOException {
        	// String data is never compressed, so a String may only follow a section added without
        	// a content encoding.
        	if (null != encoding)
        		throw new IOException ("compression not supported for Strings");
        	byte [] stringBytes = data.getBytes("UTF-8");
        	outputStream.write(stringBytes);
        }
        
        public void appendData(final InputStream data) throws IOException {
    		BufferedOutputStream outputStream = new BufferedOutputStream(this.outputStream, BUFFER_SIZE);
    		Deflater deflater = null;
    		boolean compress = false;
    		boolean gzip = false;
    		// Only "deflate" and "gzip" trigger compression. Any other value writes the bytes
    		// unchanged.
    		if ("deflate".equals(encoding))
    			compress = true;
    		else if ("gzip".equals(encoding)) {
    			compress = true;
    			gzip = true;
    		}
    		if (compress)
    			deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, gzip);

        	// now write the file bytes
        	int inputSize = data.read(buffer);
        	while (inputSize > 0) {
        		if (compress) {
        			deflater.setInput(buffer, 0, inputSize);
                    // Drain compressed output for this input before the buffer is refilled.
                    while (!deflater.needsInput()) {
                        int outputSize = deflater.deflate(compressionBuffer);
                        outputStream.write(compressionBuffer, 0, outputSize);
                    }
        		} else {
               		outputStream.write(buffer, 0, inputSize);
        		}
        		inputSize = data.read(buffer);
        	}
            if (compress) {
                // finish plus the drain loop writes the remaining compressed data and trailer.
                // Without it the server receives a truncated stream.
                deflater.finish();
                while (!deflater.finished()) {
                    int outputSize = deflater.deflate(compressionBuffer);
                    outputStream.write(compressionBuffer, 0, outputSize);
                }
            }
           	outputStream.flush();
        }
    
        public boolean endPostSection () throws IOException {
            boolean successful = false;

        	// The closing delimiter is the boundary followed by "--".
        	PrintStream printStream = new PrintStream(outputStream);
        	if (!this.firstSection)
        		printStream.print(CRLF);
        	
        	printStream.print(boundary);
        	printStream.print(DASHES);
        	printStream.print(CRLF);
        	printStream.print(CRLF);
        	printStream.print(CRLF);
        	printStream.flush();
        	outputStream.flush();
        	// The body must be complete and closed before getResponseCode, which sends the request
        	// and waits for the reply.
        	outputStream.close();
        	outputStream = null;
        	// The connection is released here only on 2xx. Otherwise http stays set and cleanup
        	// disconnects it.
        	if (http.getResponseCode() >= 200 && http.getResponseCode() < 300) {
        		successful = true;
            	http.disconnect();
            	http = null;
        	}
        	return successful;
        }
        
        /**
         * Can be called after endPostSection or after a failure. Fields already nulled are
         * skipped.
         */
        void cleanup() throws IOException {
        	if (null != outputStream) {
        		outputStream.close();
        		outputStream = null;
        	}
        	
        	if (null != http) {
        		http.disconnect();
        		http = null;
        	}
        }
    }


    /**
     * uploads the file to the server
     * 
     * @param localFile
     * @param remotePath
     */

    private boolean uploadViaCGI(final File localFile, final String remotePath) throws PipelinePilotException {
    	boolean retVal = false;
    	PostMIME httpPost = null;
    	FileInputStream fileInputStream = null;
    	
    	try {
    		final String uploadEndpoint = server.getServerConfig().getEvlaLiaUploadEndPoint();
    		// A missing upload endpoint counts as failure, which sends uploadFileForced to the
    		// SOAP path.
    		if (null == uploadEndpoint || uploadEndpoint.length() == 0)
    			return false;
    		httpPost = new PostMIME(uploadEndpoint, "MimeBoundary");
    		// Sections go in this order: target path, session ID, then the file body compressed
    		// with deflate.
    		httpPost.addPostSection("FileName", null, null, null);
    		httpPost.appendData(remotePath + "/" + localFile.getName());
    		httpPost.addPostSection("SID", null, null, null);
    		httpPost.appendData(this.server.ppSession.getSessionID());
    		httpPost.addPostSection("file", "application/octet-stream", localFile.getPath(), "deflate");
    		fileInputStream = new FileInputStream(localFile);
    		httpPost.appendData(fileInputStream);
    		retVal = httpPost.endPostSection();
    	}
    	catch (IOException ioe) {
    		// Any I/O failure yields false instead of an exception so the caller can fall back to
    		// SOAP. PipelinePilotException from the configuration lookup still propagates.
    		retVal = false;
    	}
    	finally {
    		// Both resources are released on every path. Close errors are ignored because the
    		// result is already decided.
    		try {
    			if (null != fileInputStream)
    				fileInputStream.close();
    		}
    		catch (IOException ignore) {}
    		try {
    			if (null != httpPost)
    				httpPost.cleanup();
    		}
    		catch (IOException ignore) {}
    	}
    	
    	return retVal;
    }
    
    private void uploadFile(String filePath, byte[] fileContent, boolean append) throws PipelinePilotException{
        try {
            file.uploadFile (filePath, fileContent, append);
        }
        catch (RemoteException e) {
            throw new PipelinePilotException ("Error occurred while uploading file to server\n", e);
        }
    }


    /******************************************************
     ************* helper methods **************************
     ******************************************************/

    /**
     * Stores byte array to local file
     */
    private static void bytesToFile(byte [] content, File file) throws FileNotFoundException, IOException {
    	// createNewFile does nothing if the file exists. The FileOutputStream then truncates it
    	// before writing.
    	file.createNewFile();
    	BufferedOutputStream buf = null;


    	try {
    		buf = new BufferedOutputStream(new FileOutputStream(file));
    		buf.write(content);
    		buf.flush();
    	}
    	finally {
    		try {
    			if (buf != null) buf.close();
    		}
    		catch (IOException e) {}
    	}
    }


    /**
     * This method get all the shortcuts available from the server
     */
    public Shortcut[] getShortcuts() throws PipelinePilotException {
    	String[] descriptors;
    	Shortcut[] shortcuts = null;
    	try {
    		descriptors = file.getShortcuts();
    	}
    	catch (RemoteException e) {
    		throw new PipelinePilotException ("Error occurred while retrieving shortcuts\n", e);
    	}
    	shortcuts = new Shortcut[descriptors.length];
    	for (int i=0; i<descriptors.length; i++)
    		shortcuts[i] = new Shortcut (descriptors[i]);

    	return shortcuts;
    }

    /**
     * This method gets a shortcut properties given the name
     */
    public Shortcut getShortcutForName(String name) throws PipelinePilotException {
    	// An exact name match anywhere in the list wins over a package-name match.
    	Shortcut[] shortcuts = getShortcuts();
    	for (int i=0; i<shortcuts.length; i++) {
    		if (name.equalsIgnoreCase(shortcuts[i].getName()))
    			return shortcuts[i];
    	}
    	for (int i=0; i<shortcuts.length; i++) {
    		if (name.equalsIgnoreCase(shortcuts[i].getPackageName()))
    			return shortcuts[i];
    	}
    	return null;
    }
}
