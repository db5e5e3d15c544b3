/*
 * Holds one IP address as text, empty until set.
 */
package dk.dalridor.ipview;

public class ip {
	String ip = "";

	public String getIP() {
		return ip;
	}

	public void setIP(String name) {
		ip = name;
	}

	public ip(String _ip) {
		ip = _ip;
	}

	public ip()
	{
		
	}
}
