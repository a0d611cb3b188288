/*
 * Turns lists of contact, message and group beans into the sets, lists and maps keyed by ID,
 * number or JID that callers need, and sorts maps by key or by value. Every method is static and
 * stateless, and each builds a new collection from its argument. Ordered results use
 * LinkedHashMap, so iteration follows insertion order. Duplicate keys collapse: in the maps the
 * last value wins, and in the sets one copy stays.
 */
package com.synozo.android.utils;

import com.renveto.clientapi.bean.GroupMembers;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GroupParticipants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

public class ListUtil {

    /**
     * Collects each contact's number into a HashSet, so repeated numbers appear once and the order
     * is unspecified.
     */
    public static Set<String> convertListIntoSet(List<RenvetoContactBean> renvetoMessages) {
        Set<String> messageIdSet = new HashSet<>();
        for (int i = 0; i < renvetoMessages.size(); i++) {
            messageIdSet.add(renvetoMessages.get(i).getNumber());
        }
        return messageIdSet;
    }

    /**
     * Keys each message by its ID as a string; for IDs 5, 7, 5 the keys are "5" and "7", and "5"
     * keeps its first position but holds the third message.
     */
    public static LinkedHashMap<String, RenvetoMessage> getChatMap(List<RenvetoMessage> renvetoMessages) {
        LinkedHashMap<String, RenvetoMessage> chatMap = new LinkedHashMap<>();
        for (RenvetoMessage renvetoMessage : renvetoMessages) {
            chatMap.put(String.valueOf(renvetoMessage.getId()), renvetoMessage);
        }
        return chatMap;
    }

    /**
     * A HashSet first removes duplicate IDs, so IDs 3, 3, 9 give a two-element array in
     * unspecified order.
     */
    public static String[] getChatIdList(List<RenvetoMessage> renvetoMessages) {
        Set<String> messageIdList = new HashSet<>();
        for (RenvetoMessage renvetoMessage : renvetoMessages) {
            messageIdList.add(String.valueOf(renvetoMessage.getId()));
        }
        return messageIdList.toArray(new String[0]);
    }

    public static Set<String> convertContactListIntoJidSet(List<ContactBean> contactBeans) {
        Set<String> jidSet = new HashSet<>();
        for (ContactBean contactBean : contactBeans) {
            // Contacts without a chat window are skipped rather than adding a null entry.
            if (contactBean.getChatWindow() != null)
                jidSet.add(contactBean.getChatWindow().getSourceJid());
        }
        return jidSet;
    }

    public static List<Jid> convertContactListIntoJidList(List<ContactBean> contactBeans,String sourceJid) {
        List<Jid> jidList = new ArrayList<>();
        if (contactBeans != null) {
            for (ContactBean contactBean : contactBeans) {
                // Skips the caller's own JID and the "-1" value, so neither ends up in the result.
                if (!contactBean.getChatWindow().getSourceJid().equals(sourceJid) && !contactBean.getChatWindow().getSourceJid().equals("-1")) {
                    try {
                        // A source JID that JidCreate cannot parse as a bare JID is dropped
                        // silently, so the result can be shorter than the input.
                        jidList.add(JidCreate.bareFrom(contactBean.getChatWindow().getSourceJid()));
                    } catch (XmppStringprepException e) {

                    }
                }
            }
        }
        return jidList;
    }

    /**
     * Same conversion as the overload above, but with no exclusions; a null input list gives an
     * empty list.
     */
    public static List<Jid> convertContactListIntoJidList(List<ContactBean> contactBeans) {
        List<Jid> jidList = new ArrayList<>();
        if (contactBeans != null) {
            for (ContactBean contactBean : contactBeans) {
                try {
                    jidList.add(JidCreate.bareFrom(contactBean.getChatWindow().getSourceJid()));
                } catch (XmppStringprepException e) {
                }
            }
        }
        return jidList;
    }

    public static List<String> convertMemberListIntoJidList(List<GroupMembers> groupMembers) {
        List<String> jidList = new ArrayList<>();
        for (GroupMembers groupMember : groupMembers) {
            jidList.add(groupMember.getUserJid());
        }
        return jidList;
    }

    public static List<String> convertParticpantsListIntoJidList(List<GroupParticipants> groupMembers) {
        List<String> jidList = new ArrayList<>();
        for (GroupParticipants groupMember : groupMembers) {
            jidList.add(groupMember.getParticipantJid());
        }
        return jidList;
    }

    public static LinkedHashMap<String, String> convertMemberListIntoMap(List<GroupMembers> groupMembers) {
        LinkedHashMap<String, String> jidList = new LinkedHashMap<>();
        for (GroupMembers groupMember : groupMembers) {
            String role = "";
            // Any role other than exactly "owner" or "admin" is stored as "participant"; a JID
            // repeated in the input keeps the last role.
            if (groupMember.getRole().equals("owner")) {
                role = "owner";
            } else if (groupMember.getRole().equals("admin")) {
                role = "admin";
            } else
                role = "participant";
            jidList.put(groupMember.getUserJid(), role);
        }
        return jidList;
    }

    public static LinkedHashMap<String, String> getParticipantMap(List<ContactBean> contactBeans) {
        LinkedHashMap<String, String> participantsMap = new LinkedHashMap<>();
        for (ContactBean contactBean : contactBeans) {
            if (contactBean.getGroupParticipant() != null) {
                String role = "participant";
                // The affiliation enum maps Owner and Admin to their lowercase names, and every
                // other constant keeps the "participant" default.
                switch (contactBean.getGroupParticipant().getAffiliation()) {
                    case Owner:
                        role = "owner";
                        break;
                    case Admin:
                        role = "admin";
                        break;
                    default:
                        break;
                }
                // parseBareJid strips any resource part, so two contacts with the same bare JID
                // share one entry and the later role wins.
                participantsMap.put(XmppStringUtils.parseBareJid(contactBean.getChatWindow().getSourceJid()), role);
            }
        }
        return participantsMap;
    }

    /**
     * Copies the keys into a list, sorts them in natural order, and rebuilds the map so it
     * iterates in that order; a key that compares as equal to another may collapse into one entry.
     */
    public static <K extends Comparable, V extends Comparable> Map<K, V> sortByKeys(Map<K, V> map) {
        List<K> keys = new LinkedList<K>(map.keySet());
        Collections.sort(keys);

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering
        Map<K, V> sortedMap = new LinkedHashMap<K, V>();
        for (K key : keys) {
            sortedMap.put(key, map.get(key));
        }

        return sortedMap;
    }

    public static <K extends Comparable, V extends Comparable> Map<K, V> sortByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Collections.sort is stable, so entries with equal values keep the input map's iteration
        // order; for example, {a=2, b=1, c=1} becomes b, c, a.
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {

            @Override
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                return a.getValue().compareTo(b.getValue());
            }
        });

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted by value
        Map<K, V> sortedMap = new LinkedHashMap<K, V>();

        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

}
