import com.ixvabex.hbzzapi.HbzzApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the API once with GET and once with POST and prints the answers.
 * Usage: java -cp ... example/Example.java <address> <userid> <apikey>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        HbzzApi api = HbzzApi.createInstance(args[0], args[1], args[2]);

        Map<String, String> query = new HashMap<String, String>();
        query.put("page", "1");
        query.put("keyword", "report");
        query.put("__isuser", "1");
        System.out.println("GET:  " + new String(api.GetApi("/api/doc/list", HbzzApi.HttpMethod.GET, query), "utf-8"));

        Map<String, String> form = new HashMap<String, String>();
        form.put("title", "Quarterly report");
        form.put("docid", "42");
        System.out.println("POST: " + new String(api.GetApi("/api/doc/save", HbzzApi.HttpMethod.POST, form), "utf-8"));
    }
}
