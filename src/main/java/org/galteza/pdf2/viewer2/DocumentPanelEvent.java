/*
 * Immutable events that tag a DocumentPanel with a lifecycle or display change, named by a plain
 * string type. Package-level factory methods build each kind, and listeners read the panel and the
 * type through the public getters.
 */
package org.galteza.pdf2.viewer2;

public class DocumentPanelEvent {
	
	/**
	 * "created" event
	 */
	static DocumentPanelEvent createdEvent(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("created", source);
		return event;
	}
	
	/**
	 * "activated" event
	 */
	static DocumentPanelEvent createActivated(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("activated", source);
		return event;
	}

	/**
	 * "deactivated" event
	 */
	static DocumentPanelEvent createDeactivated(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("deactivated", source);
		return event;
	}


	/**
	 * "viewportChanged" event
	 */
	static DocumentPanelEvent viewportChangedEvent(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("viewportChanged", source);
		return event;
	}


    /**
	 * "loaded" event
	 */
	static DocumentPanelEvent loadedEvent(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("loaded", source);
		return event;
	}

    /**
	 * "closing" event
	 */
	static DocumentPanelEvent closingEvent(DocumentPanel source) {
		DocumentPanelEvent event = new DocumentPanelEvent("closing", source);
		return event;
	}    
	
   /**
	 * "redrawn" event: the page shown has changed, and is drawn
	 */
	static DocumentPanelEvent createPageChanged(DocumentPanel source) {
		// The type string is "redrawn", not "pageChanged", so code that checks getType must test
		// for "redrawn".
		DocumentPanelEvent event = new DocumentPanelEvent("redrawn", source);
		return event;
	}


	
	private final DocumentPanel documentPanel;	
	private final String type;


	/**
	 * Private, so every instance comes from the factory methods above, and its type is one of
	 * their seven strings.
	 */
	private DocumentPanelEvent(String type, DocumentPanel source) {
		this.type = type;
		this.documentPanel = source;
	}

	public String toString() {
		// For a loaded event this gives "[D:loaded]"; the panel is left out.
		return "[D:" + type + "]";
	}
			
	public DocumentPanel getDocumentPanel() {
		return(documentPanel);
	}
	
	
	/**
	 * Types are bare strings with no enum or constants, so compare them using equals.
	 */
	public String getType() {
		return(type);
	}
}
