package Syncronization;

import Utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64OutputStream;

//// <summary>
//// Multipart MIME document generator
//// </summary>
//// <remarks>
//// The class supports only creation of multipart/related and 
////      multipart/alternative documents.
//// </remarks>
public final class MultipartWriter {		
	private OutputStream out;
	private boolean boundaryWritten = false;
	private String boundary = null;
	private int depth = 0;
	private String contentType;
		
	//Constructors
	public MultipartWriter(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("The output stream parameter is not defined.");
		}
		this.out = out;
		// depth is still 0 here; the inner constructor's later depth change does not alter the
		// boundary prefix. The random UUID keeps each boundary unique per writer.
		this.boundary = "=" + depth + "__" + UUID.randomUUID().toString() + "=";

		//Consider a multipart/related document; the other type of document 
		//  will be created only in internal parts of it
		contentType = "multipart/related";
	}
		
	//Use this constructor for generating internal parts of the document
	private MultipartWriter(OutputStream out, MultipartWriter parent, int parentDepth) {
		this(out);
		if (parent == null) {
			throw new IllegalArgumentException("The parent MIME entity parameter is not defined.");
		}
		this.depth = parentDepth + 1;

		//The internal parts always have the multipart/alternative type
		contentType = "multipart/alternative";
	}
		
	//Writes the MIME header to the output stream
	public final void writeHeader(String name, String value) throws IOException {
		writeHeaderTo(out, name, value);
	}
		
	//Writes the MIME header to the given output stream. It breaks large 
	//	   header values into multiple lines
	public static void writeHeaderTo(OutputStream outStream, String name, String value) throws IOException {
		//Check the arguments
		if (name == null || name.trim().length() <= 0 || value == null || value.trim().length() <= 0) {
			return;
		}
				
		//Compose the header by breaking it into lines
		StringBuilder sbHeader = new StringBuilder(name);
		sbHeader.append(": ");
		sbHeader.append(value);
			
		//Write the header to the output stream
		final int wrapLineAfterCharCount = 1000000;
		int p;
		for (p = 0; p < sbHeader.length(); ) {
			//Write the current line to the output stream
			int count = (p + wrapLineAfterCharCount) > sbHeader.length() ? sbHeader.length() - p : wrapLineAfterCharCount;
			String line = sbHeader.substring(p, p + count);
			// getBytes uses the platform default charset, so non-ASCII header values depend on it.
			outStream.write(line.getBytes());
			outStream.write(IoUtils.lineSeparatorBytes());
			p += wrapLineAfterCharCount;
				
			//Prepend the continuation string for the next line (if any)
			if (p < sbHeader.length()) {
				outStream.write(" ".getBytes());
			}
		}
	}
		
	//Outputs the boundary between parts
	public final MultipartWriter startPart() throws IOException {
		//The content type with the boundary is written only once
		if (!boundaryWritten) {
			// The Content-Type header must come before the first boundary, so it is written with
			// the first part only.
			String sContentType = contentType + "; " + "boundary=" + "\"" + boundary + "\"";
			writeHeader("Content-Type", sContentType);
			boundaryWritten = true;
		}
				
		//Output a boundary between parts
		out.write(IoUtils.lineSeparatorBytes());
		out.write( ("--" + boundary + IoUtils.lineSeparator()).getBytes() );
					
		//Return a writer for the inner part; processing continues within the caller
		return new MultipartWriter(out, this, depth);
	}
		
		//Outputs the closing boundary
		final void endPart() throws IOException {
			//No part was started; no boundary to write in this case
			if (boundaryWritten) {
				out.write(IoUtils.lineSeparatorBytes());
				//Output the closing boundary
				out.write( ("--" + boundary + "--" + IoUtils.lineSeparator()).getBytes() );
			}
		}
		
		//Writes an attachment to a "part" of the structured document
		final void writeAttachment(String attachmentName, InputStream in) throws IOException {
			//Output a headers boundary for the attachment
			MultipartWriter mwAttachment = startPart();
			
			//Output the headers for the new part
			mwAttachment.writeHeader("Content-Transfer-Encoding", "base64");
			mwAttachment.writeHeader("Content-Type", "application/octet-stream; name=\"" 
				+ attachmentName + "\"");
			mwAttachment.writeHeader("Content-Disposition", "attachment; filename=\"" + attachmentName + "\"");
			mwAttachment.out.write(IoUtils.lineSeparatorBytes());
						
			//Encode the attachment to base64 and send it on its way 
			Base64OutputStream b64os = new Base64OutputStream(mwAttachment.out);
			final int MAX_BUFFER_SIZE = 4096;
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			// A read returning 0 ends the copy, as does the end-of-stream value -1.
			for (int bytesRead; (bytesRead = in.read(buffer)) > 0; ) {
				b64os.write(buffer, 0, bytesRead);
			}
			// Writes the final base64 quantum; close() would also close the shared stream.
			b64os.eof();
			b64os.flush();
		}
		
		//Returns the output stream that is associated with this class
		public final OutputStream getOutputStream() {
			return out;
		}
}
