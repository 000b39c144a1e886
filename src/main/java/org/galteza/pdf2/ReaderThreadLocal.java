package org.galteza.pdf2;

class ReaderThreadLocal extends ThreadLocal {
    private final ObjectReadWorker worker;
    ReaderThreadLocal(ObjectReadWorker worker) {
        this.worker = worker;
    }
    /**
     * Each worker thread gets its own ObjectParser over a duplicate of the input, so threads never
     * share a seek position.
     */
    protected synchronized Object initialValue() {
        return new ObjectParser(new PdfTokenizer(worker.reader.source.duplicate()), worker.reader.xref, worker.reader.profile,worker.reader.encryption); 
    }
}
