/*
 * A form that opens a Session when built, starts a worker thread that calls TransportCodec.process
 * every 500 ms, and answers the session's callbacks. When onResult reports code 0, mode picks the
 * action: 1 requests the score table and 0 submits the current score. Outcomes are published
 * through public static fields (lastEvent, resultCode, lastCode, lastValue), and every failure
 * path here sets them to 203. fillScoreRows turns a received table into the static rows grid. Most
 * listener callbacks have empty bodies.
 */
package billiards;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;

import unnamed.Main;

public class GameScreen extends Form implements SessionListener, Runnable{
	protected Session session;
	private final Main app;
	private String userName = "demo.user";
	private String password = "PASSWORD";
	private long score = 10;
	private byte[] tags = {
    		1,
    		2,
    		3
    	};
	private int counter=0;
	
	
	static String []labels= {"info1","info2"};
	

	/**
	 * Created with this as its Runnable; run keeps looping until this field is null, which
	 * shutdown arranges.
	 */
	Thread worker = new Thread(this);
	/**
	 * Set to 2 by submitScore so onReply treats the next reply as the submission result; onReply
	 * then sets it back to 0.
	 */
	static int state = -1;
	public static int mode;
	char marker =36;

    public static int lastEvent =-1;
    

	public static int lastCode =-1;
	/**
	 * Ten ranks, each holding a rank label, a name and a score.
	 */
	public static String[][]rows = new String[10][3];
	
	public static int resultCode=-1;
	public static int lastValue=-1;
	/**
	 * Resets the shared status fields to -1 so values from an earlier instance do not carry over,
	 * then configures TransportCodec before the session is created.
	 */
	public GameScreen(final int op){
		super("Shadow Demo");
		app = Main.instance;
		lastEvent =-1;
		resultCode=-1;
		lastCode =-1;
		lastValue=-1;
		
		mode = op;
		Session.enabled = true;
		TransportCodec.pollFrequency =  15000;
		TransportCodec.timeout =  5000;
		
		session = new Session(app, "cns2://a=APP_ID;b=None-UK;", "APP_KEY", this);

        if( session == null ){
            throw new IllegalStateException("no neutron session created - check setup");
        }
        worker.start();
        setLanguage();
	}
	
	public void onTable(int roomId, Hashtable values) { }

    protected void setLanguage(){
        session.setLanguage("en-");
    }

    /**
     * Polls only when the latest onResult code was 0.
     */
    protected void tick(){
        if(lastEvent==0)
        	session.poll();
    }

    protected void shutdown(){
        TransportCodec.stop(true);
        session=null;
        worker = null;
        System.gc();
    }
	protected void submitScore(){
		// Marks a submission in flight for onReply; the name falls back to a fixed guest label
		// when FlowController has none.
		state=2;

		labels[0]="Guest Player";
		
		if(FlowController.playerName!=null)
			labels[0]=FlowController.playerName;
		
		 score = 10;
		 if(DartsGame.submittedScore!=0)
			 score =DartsGame.submittedScore;
		 labels[1]="info_2";
	
		 session.setTable("hts://APP_ID-Scores");
		 // The score sent is submittedScore when it is non-zero, otherwise the default of 10.
		 session.submitScore(score,tags,(byte)3,labels,"{cs0}"+marker+marker+"{cs1}");
	}

	/**
	 * With no user, the first ten entries from rank 1 are requested; with a user, requestTableFor
	 * is called with -2 and 10 instead, using the same row template.
	 */
	protected void showTable(String user){

		session.setTable("hts://APP_ID-Scores");

		if(user==null)
			session.requestTable(1,10,"{i}" + marker + marker + "{p,2}.{cs0} ({s})", "o", null);
		else
			session.requestTableFor(user,-2,10,"{i}" + marker + marker + "{p,2}.{cs0} ({s})", "o", null);
	}
	/**
	 * Code 0 triggers the mode's action, and code 202 adds a settings hint if the session never
	 * connected; every code, handled or not, ends up in lastEvent.
	 */
	public void onResult(int code, byte value) {

		switch (code)
		{

			case 0:

				if(mode==1) {
					showTable(null);
					break;
				}
				if(mode==0)
					submitScore();

				break;

			case 202:

				if (session.neverConnected)
				{

					//The user never succeeded to connect - there must be a problem with connection settings
					this.append("\nYou never had a successful connection - check phone settings.");

				}

				break;

			default:

				break;

		}

		lastEvent =code;

	}





	public void fillScoreRows(int code, String[] value) {


		lastCode =code;
		switch (code)
		{

			case 0:
			case 68:
			case 114:
				{
				// Codes 0, 68 and 114 first reset every rank to placeholders such as "1.", "-",
				// "-", so ranks without an entry still display.
				for(int r=0;r<rows.length;r++)
				{
					rows[r][0]=""+(r+1)+".";
					rows[r][1]="-";
					rows[r][2]="-";

				}
				if(value==null)break;
				// Each entry's text holds the name followed by the score in parentheses.
				for(int r=0;r<rows.length;r++)
					if(r<value.length/2){
						// Only odd-indexed strings are read, one per rank. Example: "1. Ann (120)"
						// has '(' at index 7, so the name is substring(3,6) = "Ann" and the score
						// is substring(8, length-1) = "120".
						int parenIndex=0;
						while(parenIndex<value[(r*2)+1].length()&&value[(r*2)+1].charAt(parenIndex)!='(')parenIndex++;

						rows[r][1]=value[(r*2)+1].substring(3,parenIndex-1);
						rows[r][2]=value[(r*2)+1].substring(parenIndex+1,value[(r*2)+1].length()-1);
					}

			}
				break;

			case 101:


					break;

			default:

					break;

		}


	}


	/**
	 * Stores the raw code first; during a submission (state 2) it clears state and rewrites any
	 * non-zero code as 203.
	 */
	public void onReply(int code, String text){

		resultCode=code;
		if(state==1){

		}else if(state==2){
			state=0;
			if(code!=0){
				resultCode=203;
				return;
			}

		}
	}

	public void setCode(int code){
		lastValue=code;
	}
	public void onErrorText(String text) {

		// A non-200 HTTP response code or an unrecoverable IO problem.
		if (text.startsWith(">> HTTP-ResponseCode") || text.startsWith("<> IOException"))
			{
				lastEvent = 203;
				resultCode=203;
				lastCode =203;

			}

	}

	public void onPair(int code, int index) {

	    switch(code)
	        {
	        default:
	        return;
	        }

	}

	public void onStrings(int code, String[] value) {


	}

	public void onBytes(int code, byte[] bytes) {


	}

	public void onByteEvent(int code, byte data) {


	}

	public void onTextEvent(int code, String text) {



	}

	public void onDone(int code) {


	}

	public void onEnd(int code) {


	}

	public void onListUpdate(int code, String[] values) {


	}

	public void onIntPair(int intValue1, int intValue2) {


	}

	public void onHold(int code) {


	}

	public void onJump(int code) {


	}

	public void onBulk(int code, byte b1, byte b2, String s1[], byte b[], String s2[], String s3[], int ints[]) {


	}

	public void onDetail(int code, String value1, byte value2, String value3, String value4, String values[]) {


	}

	public void onRange(int number, int max)
	{

	}

	public void onIndex(int code) {


	}

	public void onFlag(int code, boolean flag) {


	}

	public void onRecord(int number, byte b, Hashtable hashtable) {


	}

	public void onRowsUpdate(int code, String[] values) {


	}

	public void onCount(int count) {


	}

	public void onArrays(int code, String[] texts, int[] ints) {


	}

	public void onMixed(int code, byte size, short count, String[] texts) {


	}

	public void onNames(int code, String[] values) {


	}

	public void onSelect(int number) {


	}

	public void onFinish(int number) {


	}

	public void onGo(int number) {


	}


	public void run(){
    	
    	// Drives the session transport every 500 ms while the application is not paused.
    	try {
    		
    		// Any exception from processing or sleeping sets all three status fields to 203 and
    		// shuts the transport down.
    		while(worker!=null) {
    			if(!Main.paused) {
    				TransportCodec.process();
    				Thread.sleep(500);
    			}
    			
    		}
    	}
		catch (Exception e) {
			
			lastEvent =203;
			resultCode=203;
			lastCode =203;
			shutdown();
		}
    }
}
