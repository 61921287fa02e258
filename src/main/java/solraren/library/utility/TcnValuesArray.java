/*
 * Keeps an ordered list of name/value pairs that loads from and writes back to delimited text
 * ("name=value;" by default) or a Gson LinkedTreeMap. Both fill methods clear the list first. Add
 * updates the first item with the same name or appends a new one, and Get returns the first match
 * or the default.
 */
package solraren.library.utility;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TcnValuesArray 
{
	char RecordSeparator = ';';
	char ValueSeparator	 = '=';
	private ArrayList<Item> List;
	
	public static class Item
	{
		String Name;
		String Value;
		
		public Item(  final String N, final String V )
		{
			Value = "";
			Name = N;
			if( V != null )
				Value = V;
		}
	}

	public TcnValuesArray()
	{
		List = new ArrayList<Item>();
	}
	
	public TcnValuesArray( char RS, char VS )
	{
		RecordSeparator = RS;
		ValueSeparator = VS;
		
		List = new ArrayList<Item>();
	}
	
	public void Clear()
	{
		List.clear();
	}

	public void FillFromString( final String Text )
    {
		String[] ss;
		String[] ss1;
		
        Clear();
 
        // Separators go through String.split, which reads them as a regex, so a character such as
        // '|' or '.' would not split literally.
        ss = Text.split( String.valueOf( RecordSeparator ) );
 
        for( String s : ss )
        {
            ss1 = s.split( String.valueOf( ValueSeparator ) );
            
            // Records without a value are skipped, so "c=" and "c" both drop, while "a=1=2" keeps
            // a with value "1". Repeated names are all kept.
            if( ss1.length>1 )
            {
            	List.add( new Item( ss1[0], ss1[1] ) );
            }
        }
    }
	
	public void FillFromLinkedTreeMap( LinkedTreeMap	ltm )
	{
		String k,v;
		
		Clear();
		
		if( ltm == null )
			return;
		
		for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) ltm.entrySet())
		{
			k = String.valueOf(entry.getKey());
			// String.valueOf turns a null value into "null" and a Double 5.0 into "5.0".
			v = String.valueOf(entry.getValue());
			List.add( new Item( k, v ) );
		}
	}
	
	public void Add( String Name, String Value )
	{
		for( Item I : List )
		{
			if( I.Name.equals(Name) )
			{
				// An update stores Value as given, even null, while a new Item turns null into "".
				I.Value = Value;
				return;
			}
		}

		List.add( new Item( Name, Value ) );
	}
	
	public String Get( String Name, String Def )
	{
		for( Item I : List )
		{
			if( I.Name.equals(Name) )
			{
				return I.Value;
			}
		}
 
		return Def;
	}
	
	public String Get( String Name )
	{
		return Get( Name, "" );
	}
	
	public String GetString()
	{
		String S;
		
		S = "";
		
		for( Item I : List )
		{
			S += I.Name;
			S += ValueSeparator;
			S += I.Value;
			// Every record ends with the separator, giving "a=1;b=2;", which FillFromString reads
			// back as the same pairs; an item with an empty value writes "a=;" and is dropped on
			// reading.
			S += RecordSeparator;
		}
		
		return S;
	}
	
	public LinkedTreeMap GetLinkedTreeMap()
	{
		LinkedTreeMap LinkedTreeMap;
		
		LinkedTreeMap = new LinkedTreeMap();
		
		for( Item I : List )
		{
			// Repeated names collapse here, and the last value wins.
			LinkedTreeMap.put(I.Name, I.Value);
		}
		
		return( LinkedTreeMap );
		
	}
	
}
