/*
 * Stand-in for the browser that hosts an applet: it creates the applet named on the command line
 * in a window, hands it an AppletStub whose code base is the URL of the setting "codebase" (by
 * default http://localhost:8080/, the stand-in server as the README starts it), calls init() and
 * start(), and stop() when the window closes.
 *
 * Start: java -cp <classes> [-Dcodebase=URL] stub.Browser APPLET-CLASS
 */
package stub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class Browser
{
	public static void main(String[] args) throws Exception
	{
		open(args[0], new URL(System.getProperty("codebase", "http://localhost:8080/")));
	}

	// Shows the applet of the named class in a window and starts it.
	public static Applet open(String name, URL codeBase) throws Exception
	{
		Applet applet = (Applet)Class.forName(name).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return codeBase;
			}

			public URL getCodeBase()
			{
				return codeBase;
			}

			// Always null here, where a browser gives the applet tag's PARAM of that name.
			public String getParameter(String name)
			{
				return null;
			}

			public AppletContext getAppletContext()
			{
				return null;
			}

			public void appletResize(int width, int height)
			{
			}
		});
		Frame frame = new Frame(name);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				frame.dispose();
			}
		});
		applet.init();
		frame.setSize(640, 480);
		frame.setVisible(true);
		applet.start();
		return applet;
	}
}
