/*
 * Wraps the activity's default SharedPreferences and keeps, for every key touched through this
 * instance, the data type the caller declared. Each get, put and test call records that type, and
 * toArrayList and getValue use it to read every registered key back as text. putValue validates
 * text against the recorded type before writing. The test methods report whether a stored value
 * exists and has the expected type, and their overloads that take a default overwrite a missing or
 * mistyped value. Writes use commit, so each one finishes before its call returns.
 */
package solraren.library.utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import solraren.library.android.generic.TcnApplication;
import solraren.library.utility.TcnValidate.tcnDataType;

// * *********************************************************************** * //
//
// Modulo Gestione Preferenze
//
// * *********************************************************************** * //

public class TcnPreferences {
	   	
	Activity 				mMainActivity;
	SharedPreferences		mSharedPreferences;	
	/**
	 * Maps each key to its declared type; only keys touched through this instance appear, so it
	 * can hold fewer keys than getAll.
	 */
	HashMap<String, TcnValidate.tcnDataType> mSharedPreferencesList;
   	
	public TcnPreferences( Activity MainActivity )
	{
		mSharedPreferencesList = new HashMap<>();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences( MainActivity );
		mMainActivity = MainActivity;
	}

	public Map<String, ?> getAll()
	{
		return mSharedPreferences.getAll();
	}
	
	// * *********************************************************************** * //
	//
	// Trasforma la lista in Array di Valore
	//
	// * *********************************************************************** * //		
	
	public ArrayList<String[]> toArrayList()
	{
		ArrayList<String[]> s;
		s = new ArrayList<>();

		// HashMap iteration order is unspecified, so the rows come out in no fixed order.
		for (Map.Entry<String, TcnValidate.tcnDataType> entry : mSharedPreferencesList.entrySet()) 
		{
			String[] Val = new String[2];

			Val[0] = entry.getKey();
			// getValue puts the same key again, but replacing the value of an existing key is not
			// a structural change, so this iteration is not disturbed.
			Val[1] = getValue( Val[0], entry.getValue() );
			
			s.add( Val );
		}

		return s;
	}

	// * *********************************************************************** * //
	//
	// Restituisce il tipo di dato registrato per la preferenza
	//
	// * *********************************************************************** * //    

	public tcnDataType getPdt( String Key )
	{
		// Gives null for a key never registered on this instance.
		return mSharedPreferencesList.get( Key );
	}

	// * *********************************************************************** * //
	//
	// Cerca prima un INTEGER nelle preferenze
	//
	// * *********************************************************************** * //    

	public String	testInt( String Key, int DefaultValue, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );

		// A non-empty result, meaning the key is missing or holds another type, makes the default
		// overwrite the stored value; the method returns "" whatever happened.
		if( !testInt( Key, pdt ).equals("") )
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt( Key, DefaultValue );
			editor.commit();		
		}
		
		return "";
	}

	// * *********************************************************************** * //
	//
	// Cerca prima un INTEGER nelle preferenze
	//
	// * *********************************************************************** * //   

	public String	testInt( String Key, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );
		
		try
        {
           if( mSharedPreferences.contains(Key) == true )
           {
        	   // The value read here is discarded; the read only serves to raise
        	   // ClassCastException when the stored value is not an int.
        	   mSharedPreferences.getInt( Key, 0 );
               return "";
           }
           else
           {
               // Problems are returned as messages rather than thrown: "" means the key exists and
               // holds an int.
               return "Preference Key Does Not Exists";
           }
        } 
        catch ( ClassCastException e )
        {
           return e.getMessage();
        }
	}
	
	

	// * *********************************************************************** * //
	//
	// Cerca prima un INTEGER nelle preferenze
	//
	// * *********************************************************************** * //   

	public int	getInt( String Key, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );
		
		// A missing key reads as 0, while a stored value of another type makes getInt throw
		// ClassCastException.
		return mSharedPreferences.getInt( Key, 0 );
	}

	// * *********************************************************************** * //
	//
	// Cerca prima un INTEGER nelle preferenze
	//
	// * *********************************************************************** * //    

	public int	getInt( String Key, tcnDataType pdt, int DefaultValue )
	{
		// The first call for a key on this instance writes DefaultValue only if no value is
		// stored. Later calls only read.
		if( mSharedPreferencesList.put( Key, pdt ) == null && !mSharedPreferences.contains( Key ) )
		{
			putInt( Key, DefaultValue, pdt );
		}
		
		// testInt, getInt and putInt also register the key, so after any earlier call on it the
		// default write is skipped, and a missing value then reads as 0.
		return mSharedPreferences.getInt( Key, 0 );
	}
		
	// * *********************************************************************** * //
	//
	// Scrive un INTEGER nelle preferenze
	//
	// * *********************************************************************** * //

	public String putInt( String Key, int Value, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt( Key, Value );
		// commit's boolean result is ignored, so a failed write is not reported; the method always
		// returns "".
		editor.commit();

		return "";
	}

	public String	testString( String Key, String DefaultValue, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );

		// Same rule as the int version: a missing key or a value of another type is replaced with
		// DefaultValue.
		if( !testString( Key, pdt ).equals("") )
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString( Key, DefaultValue );
			editor.commit();		
		}
		
		return "";
	}
	
	public String testString( String Key, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );

		try
        {
           if( mSharedPreferences.contains( Key ) )
           {
        	   mSharedPreferences.getString( Key, "" );
               return "";
           }
           else
           {
               return "Preference Key Does Not Exists";
           }
        } 
        catch ( ClassCastException e )
        {
           return e.getMessage();
        }
	}
	
	// * *********************************************************************** * //
	//
	// Cerca prima una STRINGA nelle preferenze
	//
	// * *********************************************************************** * //   

	public String	getString( String Key, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );

		// A missing key reads as "", while a stored value of another type throws
		// ClassCastException.
		return mSharedPreferences.getString( Key, "" );
	}
	
	
	// * *********************************************************************** * //
	//
	// Cerca prima una STRINGA nelle preferenze
	//
	// * *********************************************************************** * //    

	public String	getString( String Key, tcnDataType pdt, String DefaultValue )
	{
		// The first call for a key on this instance writes DefaultValue only if no value is stored.
		if( mSharedPreferencesList.put( Key, pdt ) == null && !mSharedPreferences.contains( Key ) )
		{
			putString( Key, DefaultValue, pdt );
		}
		
		// As in the int version, an earlier call that registered the key skips the default write,
		// so a missing value then reads as "".
		return mSharedPreferences.getString( Key, "" );
	}
	
	
	// * *********************************************************************** * //
	//
	// Scrive una STRINGA nelle preferenze
	//
	// * *********************************************************************** * //    

	public String putString( String Key, String Value, tcnDataType pdt )
	{
		mSharedPreferencesList.put( Key, pdt );
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString( Key, Value );
		editor.commit();

		return "";
	}
	
	public String putValue( String Key, String Value )
	{
		String s;
		tcnDataType pdt;
		SharedPreferences.Editor editor;
		
		// The type comes from the application-wide instance rather than this one, so Key must be
		// registered there first. An unregistered key gives null, and the switch inside
		// TcnValidate then throws NullPointerException.
		pdt = TcnApplication.mPreferences.getPdt( Key );

		s = TcnValidate.TcnValidate( Value, pdt );
		
		// A non-empty validation message is handed back unchanged, and nothing is written.
		if( !s.equals("") )
			return s;
		
	    editor = mSharedPreferences.edit();
	    
	    switch( pdt )
	    {
	    	case tdtString:
	    	case tdtHostAddress:
	    		editor.putString( Key, Value );
	    		break;
	    	case tdtInteger:
	    	case tdtIpPort:	    		
	    		// parseInt cannot fail here because TcnValidate already confirmed that Value
	    		// parses for both of these types; "8080" under tdtIpPort is stored as the int
	    		// 8080.
	    		editor.putInt( Key, Integer.parseInt(Value) );
	    		break;
	    	default:
	    		editor.putString( Key, Value );
	    		break;
	    }
	    
		editor.commit();
		
		return "";
	}
	
	public String getValue( String Key, tcnDataType pdt)
	{
		String s;
		
		// The type picks the reader, so int-backed keys come back as decimal text, 8080 as "8080";
		// unlisted types are read as strings.
		switch( pdt )
	    {
	    	case tdtString:
	    	case tdtHostAddress:
	    		s = getString( Key, pdt );
	    		break;
	    	case tdtInteger:
	    	case tdtIpPort:
	    		s = String.valueOf( getInt( Key, pdt ) );
	    		break;
	    	default:
	    		s = getString( Key, pdt );
	    		break;
	    		
	    }

		return s;
	}
	
}
