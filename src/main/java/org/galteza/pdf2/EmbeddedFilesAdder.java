/*
 * Runnable that installs an EmbeddedFiles name tree into the catalog's Names dictionary.
 */
package org.galteza.pdf2;

class EmbeddedFilesAdder implements Runnable {

	final PDF pdf;
	final TypedDictionary embeddedFiles;
	
	EmbeddedFilesAdder(PDF pdf, TypedDictionary embeddedFiles) {
		this.pdf = pdf;
		this.embeddedFiles = embeddedFiles;
	}
	
    public void run() {
	    // An existing EmbeddedFiles entry is kept, so repeated runs change nothing.
	    if (pdf.getDictionary("Root").getDictionary("Names").getDictionary("EmbeddedFiles") == null) {
		    pdf.getDictionary("Root").getDictionary("Names").put("EmbeddedFiles", embeddedFiles);
    	}
	}
	
}
