// The host's part: runs the connector through Bonita's own ConnectorExecutor, as the engine does, on a properties file of inputs.
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

/**
 * Each property becomes a call to a setter on the connector, and the map ConnectorExecutor returns
 * holds the connector's outputs by name.
 */
public class RunConnector {

	public static Map<String, Object> run(Properties inputs) throws Exception {
		Map<String, Object[]> parameters = new HashMap<String, Object[]>();
		HashMap<String, Object> employee_attributes = new HashMap<String, Object>();
		for (String name : inputs.stringPropertyNames()) {
			// uid, sn and cn get no setters of their own: they are gathered into one map, which is
			// passed below as the single argument of setEmployee_attributes.
			if (name.equals("uid") || name.equals("sn") || name.equals("cn")) {
				employee_attributes.put(name, inputs.getProperty(name));
			} else {
				// Any other property becomes a setter name with its first letter upper-cased. For
				// example, alfresco_port=8080 gives setAlfresco_port with the argument array
				// {"8080"}, and the value stays a string.
				parameters.put("set"+name.substring(0, 1).toUpperCase()+name.substring(1), new Object[] {inputs.getProperty(name)});
			}
		}
		parameters.put("setEmployee_attributes", new Object[] {employee_attributes});
		return ConnectorExecutor.executeConnector(new CreateDocumentCopyFromPdfBlueprint(), parameters);
	}

	public static void main(String[] args) throws Exception {
		Properties inputs = new Properties();
		// The file is read through a UTF-8 reader so that non-ASCII values such as Greek text
		// survive, since loading the raw stream would decode it as ISO-8859-1.
		Reader reader = new InputStreamReader(new FileInputStream(args[0]), "UTF-8");
		inputs.load(reader);
		reader.close();
		for (Map.Entry<String, Object> output : run(inputs).entrySet()) {
			System.out.println(output.getKey()+" = "+output.getValue());
		}
	}

}
