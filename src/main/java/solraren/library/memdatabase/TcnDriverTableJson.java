/*
 * JSON variant of the sync driver that only narrows the constructor's database type.
 */
package solraren.library.memdatabase;

abstract public class TcnDriverTableJson extends TcnDriverTable  {
    public TcnDriverTableJson(TcnDatabaseJson database) {
        super(database);
    }
}
