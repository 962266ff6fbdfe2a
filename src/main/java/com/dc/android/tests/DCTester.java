/*
 * Instrumentation test that opens the email account database through EmailAccountDbHelper and
 * passes if listing the stored accounts completes without an exception; setUp supplies the context
 * the helper is built with.
 */
package com.dc.android.tests;

import android.content.Context;
import android.test.InstrumentationTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.dc.android.email.EmailAccount;
import com.dc.android.email.EmailAccountDbHelper;

public class DCTester extends InstrumentationTestCase {
	Context mContext;
	
	 @Override
	    protected void setUp() throws Exception {
	        super.setUp();
	    	mContext = this.getInstrumentation().getContext();
	    }
	    @Override
	    protected void tearDown() throws Exception {
	        super.tearDown();
	    }
	    
	    @SmallTest
	    public void testDbLookup() {
	    	System.out.println("Hee hee hee  I am running Alex's test cases :D Cheers !");
	    	// A lookup that throws fails the test.
	    	try {
	    		EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper( mContext );
	    		EmailAccount[] accounts  = myDBHelper.getEmailAccountList();
	    		// Only the count is printed; nothing about the accounts themselves is asserted.
	    		System.out.println( "TEST testDbLookup done  dbResults.getCount: " + accounts.length );
	    	} catch ( Exception e ) {
	    		e.printStackTrace();
	    		fail(e.toString());
	    	}
	    } 
}
