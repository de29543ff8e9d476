// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.Vector;

/** A rich text item: text paragraphs and the attachments placed in it. */
final class RichTextItemImpl extends ItemImpl implements RichTextItem {

    RichTextItemImpl(String name) {
        super(name, RICHTEXT);
    }

    public Vector getEmbeddedObjects() {
        Vector<EmbeddedObject> result = new Vector<EmbeddedObject>();
        if (doc != null)
            for (String ref : refs) {
                ItemImpl file = findFile(doc.items, ref);
                if (file != null)
                    result.add(file.toEmbeddedObject());
            }
        return result;
    }

    /** Appends to the last paragraph. */
    public void appendText(String text) {
        if (values.isEmpty())
            values.add(text);
        else
            values.set(values.size() - 1, values.get(values.size() - 1) + text);
    }
}
