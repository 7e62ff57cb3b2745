package de.ixmevo;

import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.HttpRequest;

/**
 * Background thread that polls the alert count and update state while the application runs.
 */
class AlertPoller extends Thread {

	private HttpRequest connection = null;
	private boolean updateAvailable = false;
	private boolean forcedUpdate = false;
	private UpdateDialog updateDialog = null;
	
	/*
	* Creates a new AlertPoller instance.
	*/
	public AlertPoller(HttpRequest connection)
	{
		super();
		this.connection = connection;
		
	}
	
	public void run()
	{
		while (EbayMain.running)
		{
			// wait until the poll interval has passed
			if (((System.currentTimeMillis() - AppConfig.startTime) < AppConfig.sessionTimeout * 1000) && (AppConfig.startTime != -1))
			{
				try {Thread.sleep(10000);} catch (Throwable t) {}
				continue;
			}
			
		// Holding AppConfig.monitor keeps this request from overlapping other connections. An already
		// open connection aborts this round.
		synchronized(AppConfig.monitor)
		{
		
			try {
							
				if (AppConfig.loading) throw new Exception("Connection already opened");
				connection = new HttpRequest(AppConfig.baseUrl+"/getalertcount.do?appid="+AppConfig.appId+"&version="+AppConfig.versionBuild,true);
				connection.setUserAgent("Ebay-Mobile-Client");
				connection.open();
				String[] ret = connection.readResponse();
				if (connection.getErrorCode() == 0)
				{
					
					if (ret.length > 0)			
					{					
						// The response line has pipe-separated fields: alert count, version,
						// update flag, forced flag, server flag, server URL. A short or malformed
						// line throws and is silently dropped.
						String[] params = HttpRequest.splitString(ret[0],'|');
						if (EbayMain.mainScreen != null)
							EbayMain.mainScreen.updateCounter(Short.parseShort(params[0]));
						AppConfig.version = params[1];
						updateAvailable = Integer.parseInt(params[2]) == 1;
						forcedUpdate = Integer.parseInt(params[3]) == 1;
						AppConfig.clearOnReset = Integer.parseInt(params[4]) == 1;	
						AppConfig.serverUrl = params[5];
						if (EbayMain.mainScreen != null)
							EbayMain.mainScreen.repaint();
						if (updateAvailable)
						{
							if (forcedUpdate) 
							{
								updateDialog = new UpdateDialog(Strings.get("TEXT_UPDATE_TEXT_FORCE"),forcedUpdate);
								BaseScreen.app.showScreen(updateDialog);
							}
							else
							{							
								updateDialog = new UpdateDialog(Strings.get("TEXT_UPDATE_TEXT_SHOULD"),forcedUpdate);
								// An optional update for a version already known is shown only if
								// updateChoice is 1.
								if (AppConfig.versionDist.equals(AppConfig.version))
								{
									if (AppConfig.updateChoice == 1)
										BaseScreen.app.showScreen(updateDialog);
								}
								else
									BaseScreen.app.showScreen(updateDialog);
							}
						}
					}
				}
				else if (connection.getErrorCode() == -142)
				{
					updateDialog = new UpdateDialog(Strings.get("TEXT_UPDATE_TEXT_BAD"),true);
					BaseScreen.app.showScreen(updateDialog);
				}
				
				
			} 
			catch(Throwable t)
			{
			}
			finally 
			{
				// The connection is closed after every attempt, including failed ones.
				// HttpRequest.open sets AppConfig.startTime, so the wait counts from the latest request.
				if (connection != null)
				{
					connection.close();
					connection = null;

				}
			}
		}
		}
	}
}
