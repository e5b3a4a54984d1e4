/*
 * Shows a help screen for sharing, built from an XML raw resource that holds one overview text and
 * a series of question and answer items. loadHelpContent parses the file into the overview string
 * and two parallel lists, where index i of each list belongs to the same item. onCreate must call
 * it before building the header text and the HelpListAdapter, which gets both lists. The header is
 * added to the ExpandableListView before the adapter is set, an order that older list views
 * require.
 */
package com.syvabex.driverearnings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvabex.driverearnings.utils.HelpListAdapter;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ShareHelpActivity extends AppCompatActivity {
    private String overviewText = "";
    private final ArrayList<String> questions = new ArrayList<>();
    private final ArrayList<String> answers = new ArrayList<>();
    private HelpListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_help);

        loadHelpContent();

        View headerView = LayoutInflater.from(this).inflate(
                R.layout.share_help_list_header,
                (ExpandableListView) findViewById(R.id.share_help_list), false);

        ((TextView) headerView.findViewById(R.id.header_text)).setText(overviewText);

        listAdapter = new HelpListAdapter(this, questions, answers);

        ((ExpandableListView) findViewById(R.id.share_help_list))
                .addHeaderView(headerView);

        ((ExpandableListView) findViewById(R.id.share_help_list))
                .setAdapter(listAdapter);
    }

    /**
     * Any parse or read error is caught and printed, leaving whatever was loaded so far; on
     * failure the overview stays empty.
     */
    private void loadHelpContent() {
        try (InputStream inputStream = getResources().openRawResource(R.raw.questions_answers_share_help)) {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);

            Element docElement = document.getDocumentElement();
            docElement.normalize();

            overviewText = getElementText("overview", docElement);
            // Items are looked up anywhere in the document, and each one adds one question and one
            // answer, so the lists keep equal length when every item has both tags.
            NodeList nodeList = document.getElementsByTagName("item");
            for (int i = 0, len = nodeList.getLength(); i < len; ++i) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    questions.add(getElementText("question", element));
                    answers.add(getElementText("answer", element));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first child node of the first matching descendant; if the tag is
     * missing, item(0) gives null and the exception is caught by loadHelpContent.
     */
    private String getElementText(String tag, Element element) {
        return element.getElementsByTagName(tag).item(0).getChildNodes().item(0).getTextContent();
    }
}
