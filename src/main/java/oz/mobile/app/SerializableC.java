/*
 * Empty base class that makes its subclasses Java-serializable.
 */
package oz.mobile.app;

import java.io.Serializable;

public class SerializableC implements Serializable
{
	private static final long serialVersionUID = 1L;
}
