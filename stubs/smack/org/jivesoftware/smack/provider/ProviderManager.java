/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smackx.muc.packet.MUCNick;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/** Where the extension providers are registered, by element name and namespace. */
public class ProviderManager {
    private static final Map<String, PacketExtensionProvider> PROVIDERS =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    static {
        addExtensionProvider("x", MUCUser.NAMESPACE, new MUCUser.Provider());
        addExtensionProvider("x", MUCNick.NAMESPACE, new MUCNick.Provider());
        addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
    }

    public static void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider provider) {
        PROVIDERS.put(elementName + '#' + namespace, provider);
    }

    public static PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return PROVIDERS.get(elementName + '#' + namespace);
    }
}
