/*
 * Holds one result entry: label, value, item array, owner and listener are set at construction,
 * header fields are set later by setHeader, and putAttribute fills a string attribute table.
 */
package unnamed;

import java.util.Hashtable;

final public class Cell
{
    public String label;
    public String url;
    public String contentType;
    public Object value;
    public short kind;
    public int flags;
    public short level;
    public short order;
    public Hashtable attributes;
    public TemplateFormatter[] items;
    public ResultListener owner;
    public ResponseListener listener;

    public Cell(TemplateFormatter[] itemArr, ResultListener owner, Object value, String label, ResponseListener listener)
    {
        url = "";
        order = 0;
        flags = 0;
        kind = 0;
        level = 0;
        this.listener = listener;
        items = itemArr;
        this.owner = owner;
        this.value = value;
        this.label = label;
    }

    final public void setHeader(String url, short order, short kind, short level, short spare, String contentType)
    {
        this.url = url;
        this.order = order;
        this.kind = kind;
        this.level = level;
        this.contentType = contentType;
    }

    final public void putAttribute(String key, String value)
    {
        // Null or empty values are dropped, so no key maps to an empty string and the table stays
        // null until the first non-empty value arrives.
        if(value == null || value.equals(""))
            return;
        if(attributes == null)
        {
            attributes = new Hashtable();
        }
        // Removing first and then putting leaves exactly one mapping per key, holding the latest
        // value.
        attributes.remove(key);
        attributes.put(key, value);
       
    }
}
