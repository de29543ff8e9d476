// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import org.apache.commons.codec.binary.Base64;

/**
 * Writes a document as DXL: noteinfo (unid, created, modified), then one item element per item:
 * text / textlist, number / numberlist, datetime / datetimelist, richtext (a par per paragraph,
 * an attachmentref per attachment), $FILE as object/file/filedata, and MIME items as
 * rawitemdata type 25 (the MIME text in base64). With ForceNoteFormat rich text also goes out
 * as rawitemdata (type 1, its text).
 */
final class DxlExporterImpl implements DxlExporter {
    private boolean outputDoctype = true;
    private boolean forceNoteFormat = false;

    /** The stand-in's rich text holds no Notes bitmaps, so there is nothing to convert. */
    public void setConvertNotesBitmapsToGIF(boolean flag) {
    }

    public void setForceNoteFormat(boolean flag) {
        forceNoteFormat = flag;
    }

    public void setOutputDOCTYPE(boolean flag) {
        outputDoctype = flag;
    }

    public String exportDxl(Document document) throws NotesException {
        DocumentImpl doc = (DocumentImpl) document;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        if (outputDoctype)
            sb.append("<!DOCTYPE document SYSTEM \"xmlschemas/domino_9_0_1.dtd\">\n");
        sb.append("<document xmlns=\"http://www.lotus.com/dxl\" version=\"9.0\" replicaid=\"").append(doc.database().getReplicaID())
                .append("\" form=\"").append(DbFile.esc(doc.getItemValueString("Form"))).append("\">\n");
        sb.append("<noteinfo unid=\"").append(doc.getUniversalID()).append("\">\n<created><datetime>")
                .append(((DateTimeImpl) doc.getCreated()).toDxl()).append("</datetime></created>\n<modified><datetime>")
                .append(((DateTimeImpl) doc.getLastModified()).toDxl()).append("</datetime></modified></noteinfo>\n");
        for (ItemImpl item : doc.items) {
            sb.append("<item name=\"").append(DbFile.esc(item.name)).append("\"").append(item.authors ? " authors=\"true\">" : ">");
            switch (item.type) {
            case Item.RICHTEXT:
                if (forceNoteFormat) {
                    raw(sb, Item.RICHTEXT, item.getText());
                    break;
                }
                sb.append("<richtext>\n<pardef id=\"1\"/>\n");
                for (Object paragraph : item.values)
                    sb.append("<par def=\"1\">").append(DbFile.esc((String) paragraph)).append("</par>\n");
                for (String ref : item.refs)
                    sb.append("<par def=\"1\"><attachmentref name=\"").append(DbFile.esc(ref)).append("\" displayname=\"")
                            .append(DbFile.esc(ref)).append("\"/></par>\n");
                sb.append("</richtext>");
                break;
            case Item.MIME_PART:
                raw(sb, Item.MIME_PART, item.getText());
                break;
            case Item.ATTACHMENT:
                sb.append("<object><file name=\"").append(DbFile.esc((String) item.values.get(0))).append("\"><filedata>")
                        .append(Base64.encodeBase64String(item.data)).append("</filedata></file></object>");
                break;
            default:
                String tag = item.type == Item.NUMBERS ? "number" : item.type == Item.DATETIMES ? "datetime" : "text";
                if (item.values.size() > 1)
                    sb.append('<').append(tag).append("list>");
                for (Object v : item.values)
                    sb.append('<').append(tag).append('>').append(v instanceof Double ? ItemImpl.formatNumber((Double) v)
                            : v instanceof DateTimeImpl ? ((DateTimeImpl) v).toDxl() : DbFile.esc((String) v)).append("</").append(tag).append('>');
                if (item.values.size() > 1)
                    sb.append("</").append(tag).append("list>");
            }
            sb.append("</item>\n");
        }
        return sb.append("</document>\n").toString();
    }

    private static void raw(StringBuilder sb, int type, String text) {
        try {
            sb.append("<rawitemdata type=\"").append(type).append("\">").append(Base64.encodeBase64String(text.getBytes("UTF-8"))).append("</rawitemdata>");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
