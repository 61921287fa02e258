/*
 * XML variant of the sync driver that only narrows the constructor's database type.
 */
package solraren.library.memdatabase;

abstract public class TcnDriverTableXml extends TcnDriverTable  {
    public TcnDriverTableXml(TcnDatabaseXml database) {
        super(database);
    }
}
