/*
 * Sends owner.response back over the owner's connection as a message whose first part is
 * "response", after cancelling the owner's oncall timer and resetting oncallTimerId to -1. A write
 * IOException is only printed.
 */
package com.quavador.aios;

import java.io.IOException;

class SendResponseTask implements Runnable
{
	final BusClient owner;
	
    SendResponseTask( BusClient client )
    {
        super();
        owner = client;
    }
    
	@Override
	public void run() {
		try {

			// 当超时后，马上取消该线程
			owner.cancelTask(owner.oncallTimerId);
			owner.oncallTimerId = -1;

			// Payload shape: nothing for a missing or empty response, data alone when there is no
			// text, otherwise data (empty if null) then text, as in RequestThread's error
			// responses.
			if (owner.response == null || (owner.response.data == null && owner.response.text == null))
	        {
				owner.connection.writeMessage(new MessageBuilder().
						addStrings("response"));
	        }
	        else if (owner.response.data != null && owner.response.text == null)
	        {
	            owner.connection.writeMessage(new MessageBuilder()
	                .addStrings("response").addParts(owner.response.data));
	        }
	        else 
	        {
	            owner.connection.writeMessage(new MessageBuilder()
	                .addStrings("response")
	                .addParts((owner.response.data == null) ? "".getBytes() : owner.response.data)
	                .addStrings(owner.response.text));
	        }
	        
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
