/*
 * Rehearses, with fixed sample strings, how a UAF registration request and response are turned
 * into a client reply. The request string is unescaped and trimmed to its JSON array so the
 * username can be read and shortened. The response string is parsed to lift out its uafResponse
 * value. Both are combined with a context object holding the shortened user name, and the result
 * is printed.
 */
package com.gm.jolt.sampler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class TestSend {
	public static void main(String[] args) {
		String userName = null;

		String uafRequestMessage = "\"uafRequest\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Reg\\\",\\\"appID\\\":\\\"https://test41.uaf.example:11013/uaf/facets.uaf\\\",\\\"serverData\\\":\\\"6yaw0YAoHCfEqIHOMYmE5vjTJBdKu-oXBQ5tu5iTEkC7YJe7Vl8WZYeIc3CKqE0Jj6f3Ox6pnqpJDKVGvbEeCJwj4NyJf985zUFUZ9MTAmmtHWJ7vmxQJ732Uya8Xr7ijP5lNzH8lkM3qUkWqw\\\"},\\\"challenge\\\":\\\"4PC6oK_5b4TwaVNUu_uVVIl0pGcfH7ykoqpiLkP_51w\\\",\\\"username\\\":\\\"tst_37056_00_01\\\",\\\"policy\\\":{\\\"accepted\\\":[[{\\\"aaid\\\":[\\\"001A#2122\\\"]}],[{\\\"aaid\\\":[\\\"ABCD#ABCD\\\"]}]]},\\\"tenantid\\\":\\\"default\\\"}]\"";
		// Each escaped quote loses its backslash, so the value is now plain JSON wrapped in a key
		// prefix and a trailing quote.
		uafRequestMessage = uafRequestMessage.replaceAll("\\\\", "");
		// Keeps everything from the first [ to the last ], dropping the uafRequest key and
		// surrounding quotes; a string without a [ makes indexOf return -1 and substring throw.
		uafRequestMessage = uafRequestMessage.substring(uafRequestMessage.indexOf("["), uafRequestMessage.lastIndexOf("]") + 1);


		System.out.println("uafRequestMessage:" + uafRequestMessage);
		JsonParser jsonParser = new JsonParser();
		JsonArray jsonArray = jsonParser.parse(uafRequestMessage).getAsJsonArray();
		// The cast assumes the first array element is an object.
		JsonObject object = (JsonObject) jsonArray.get(0);
		JsonElement jsonUsername = object.get("username");
		userName = jsonUsername.getAsString();
		// Drops the last six characters, e.g. tst_37056_00_01 (15 chars) becomes tst_37056 (9
		// chars); a name shorter than six characters throws.
		userName = userName.substring(0,userName.length() - 6);
		System.out.println("userName:" + "  " + userName);


		String response = "{\"uafResponse\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Reg\\\",\\\"appID\\\":\\\"https://test41.uaf.example:11013/uaf/facets.uaf\\\",\\\"serverData\\\":\\\"th5qcD0HcG5CPSDb-9staGFEFCDLhjYQx78vMuhI66bha5DYYp29GzCnZTkulY0uQtUZ6igJQ5kp8aKUJE0oIhK7QNsjZLPp-knyyA_D6LRb1gyeg8Phat8NP9FP7cDxD2aHZfsS7w\\\"},\\\"fcParams\\\":\\\"eyJhcHBJRCI6Imh0dHBzOi8vdGVzdDQxLm5va25va2xhYnMuY246MTEwMTMvdWFmL2ZhY2V0cy51YWYiLCJjaGFsbGVuZ2UiOiJfdEZfQm9YZDVicHM4aHktSi1XakFzdjFLLTdXUl9lMGw2NWZLaVZKSVZjIiwiZmFjZXRJRCI6ImNvbS5ub2tub2suYW5kcm9pZC5zYW1wbGVhcHAiLCJ0bHNEYXRhIjp7fX0\\\",\\\"assertions\\\":[{\\\"assertionScheme\\\":\\\"UAFV1TLV\\\",\\\"assertion\\\":\\\"AT5xAwM-ywAKLiAAv5LcrUPi1WKP9znQoVX6Bt-YH1X7ap_uNxvZPKXVJfULLgkAQUJDRCNBQkNEDi4HAAEAAQIAAQEJLiAAxN5ghRnLqjg5hYnx8Ky4LE3fxY-6MiMHxobI-unp2fANLggAAAAAAAAAAAAMLlsAMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6a-u3-3LY7TiSPTrrPEOWTAjbv6lWGZZBD69glHd79WgMoUKbVACOea3HgeE817lJigbI8w2o9xNgd1HZwpMhwc-ngIGLkYAMEQCIERr7FlG79jHw8xN9aoTy_2ryRitpqZUxT86JjCFwj5-AiBWU61Ou3XLMRxAU92u3kDVi14Y4X0ptmOhroj1655ESQUuUAIwggJMMIIB8qADAgECAgkAsJUKZ6nyH3YwCgYIKoZIzj0EAwIwgYMxCzAJBgNVBAYTAlVTMQswCQYDVQQIDAJDQTESMBAGA1UEBwwJUGFsbyBBbHRvMQwwCgYDVQQKDANOTkwxDzANBgNVBAsMBlNlcnZlcjESMBAGA1UEAwwJQUJDRCNBQkNEMSAwHgYJKoZIhvcNAQkBFhFkcmFua2FAbm9rbm9rLmNvbTAeFw0xNTA5MDIwOTM4NThaFw0yNTA4MzAwOTM4NThaMIGDMQswCQYDVQQGEwJVUzELMAkGA1UECAwCQ0ExEjAQBgNVBAcMCVBhbG8gQWx0bzEMMAoGA1UECgwDTk5MMQ8wDQYDVQQLDAZTZXJ2ZXIxEjAQBgNVBAMMCUFCQ0QjQUJDRDEgMB4GCSqGSIb3DQEJARYRZHJhbmthQG5va25vay5jb20wVjAQBgcqhkjOPQIBBgUrgQQACgNCAAS6jfLS4u_wx6fi_uCcKMHp8wYd2s38bQW44F_62FBS04NcmLJ1vDJlTlq2L0NGgC_evvDxQUlg63uCYB0Wcejko1AwTjAdBgNVHQ4EFgQU_dgKCQ_l9MpnwM-qTWRfhdLJIEEwHwYDVR0jBBgwFoAU_dgKCQ_l9MpnwM-qTWRfhdLJIEEwDAYDVR0TBAUwAwEB_zAKBggqhkjOPQQDAgNIADBFAiEAqutkGIVKrtX6x8DmVzVL-BEOkbG80jb-YvM2eD0s_oUCIEFAv84ETgYiFTj25UF1svHrzKELXCns7XStMGHtmUTm\\\",\\\"tcDisplayPNGCharacteristics\\\":[{\\\"width\\\":320,\\\"height\\\":240,\\\"bitDepth\\\":16,\\\"colorType\\\":2,\\\"compression\\\":0,\\\"filter\\\":0,\\\"interlace\\\":0}]}]}]\"}";

		JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		// uafResponse stays a JSON string primitive holding the escaped array rather than parsed
		// JSON, so the output carries it as a string value.
		JsonPrimitive uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
		// userName is inserted without escaping, so a quote or backslash in it would break this
		// JSON.
		String contextStr = "{\"userName\":\"" + userName + "\",\"transNo\":\"asdfghjklqwertyuiopzxcvbnmaasdf\",\"appID\":\"1103\"}";
		JsonParser contextParser = new JsonParser();
		JsonObject contextJson = contextParser.parse(contextStr).getAsJsonObject();
		JsonObject result = new JsonObject();
		// The printed object has two members: uafResponse as a string and context as an object.
		result.add("uafResponse", uafResponse);
		result.add("context", contextJson);
		System.out.println("UAFTestClient Response:" + result.toString());

	}
}
