/*
 * Robolectric tests of the statistics screens opened over the sample book, which has 6 members and
 * 9 pages. Graph shows attendance rates by time on one tab and by member on another, and its rows
 * open PageDetail or MemberDetail. Each detail screen sorts by check and shares a text report. A
 * final case fills the book with 45 numbered members so that SMS goes through SendSMS in batches.
 */
package kgm.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GraphTest extends Screens
{
    @Test
    public void ratesByTimeAndByMemberOpenTheirDetails()
    {
        Graph graph = openBook(Graph.class);
        // The overall rate is 36 checks out of 6 × 9 = 54 cells, 66.7%.
        assertEquals("Rate 66.7% - Sample book", graph.getTitle().toString());
        assertEquals(9, graph.adap_p.getCount());
        View row = graph.adap_p.getView(0, null, graph.list_p);
        assertEquals("2011.08.09", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.txt3)).getText().toString());

        click(graph.list_p, 0);
        PageDetail page = follow(graph, PageDetail.class);
        assertEquals("5/6 (83.3%) - 2011.08.09 " + Common.sWeek("20110809"), page.getTitle().toString());

        select(graph, R.id.sort);
        // Sorting puts a page with all 6 members checked first.
        assertEquals(6, graph.adap_p.items.get(0).cnt);

        // Robolectric's TabHost keeps its tabs out of the TabWidget: give it the first indicator.
        TextView indicator = new TextView(graph);
        indicator.setId(android.R.id.title);
        graph.tabh.getTabWidget().addView(indicator);
        select(graph, R.id.month);
        // Grouped by month, the 9 pages fall into 2 rows, and the tab label shows the page count;
        // month rows open no detail screen.
        assertEquals(2, graph.adap_p.getCount());
        assertEquals("Month (9)", indicator.getText().toString());
        assertEquals(4, graph.adap_p.getid(0));
        assertEquals(4250, graph.adap_p.items.get(0).cnt);
        click(graph.list_p, 0);
        assertNull(shadowOf(graph).getNextStartedActivity());
        select(graph, R.id.week);
        // A week row shows its month and the range of days it spans.
        assertEquals("2011.08 07~13", graph.adap_p.getCRow(0).s1 + " " + graph.adap_p.getCRow(0).s2.substring(0, 5));
        graph.onBackPressed();
        assertEquals(R.id.week + "", sql("select val from sysdata where key='GRAPH_TIME'"));
        // Leaving the screen stores the chosen grouping under GRAPH_TIME, and a reopened Graph
        // starts with it.
        assertEquals(R.id.week, openBook(Graph.class).m_time);

        graph.tabh.setCurrentTab(1);
        assertEquals(6, graph.adap_m.getCount());
        // On the member tab the top row has 5 checks, and the shared line pads the name to 18 and
        // the rate to 7, with (5/9) after.
        assertEquals(5, graph.adap_m.items.get(0).cnt);
        select(graph, R.id.share);
        assertTrue(shared(graph).contains(String.format(" 1. %-18s%7s(5/9)\n", "Alice", "55.6%")));
        click(graph.list_m, 1);
        MemberDetail member = follow(graph, MemberDetail.class);
        // Bob was checked on 8 of 9 pages, 88.9%.
        assertEquals("8/9 (88.9%) - Bob", member.getTitle().toString());
    }

    @Test
    public void pageDetailSortsByCheckAndShares()
    {
        PageDetail page = openBook(PageDetail.class, "page", 1);
        assertEquals("Bob", page.adap.getItem(1));
        select(page, R.id.sort);
        // The first sort moves the unchecked Bob from row 1 to the last row, and the second puts
        // him back.
        assertEquals("Bob", page.adap.getItem(5));
        select(page, R.id.sort);
        assertEquals("Bob", page.adap.getItem(1));
        select(page, R.id.share);
        assertTrue(shared(page).contains("Sample book\n83.3%(5/6)\n\n 1. " + String.format("%-20s", "Alice") + " O\n"));
    }

    @Test
    public void memberDetailSortsByCheckAndShares()
    {
        MemberDetail member = openBook(MemberDetail.class, "member", 1, "name", "Alice");
        assertEquals("5/9 (55.6%) - Alice", member.getTitle().toString());
        select(member, R.id.sort);
        // The first sort puts checked pages ahead of unchecked ones, and the second returns to day
        // order.
        assertEquals(1, member.adap.items.get(0).cnt);
        assertEquals(0, member.adap.items.get(8).cnt);
        select(member, R.id.sort);
        assertEquals("20110809", member.adap.getItem(0));
        select(member, R.id.share);
        assertTrue(shared(member).startsWith("Alice\nSample book\n55.6%(5/9)\n\n 1. 2011.08.09"));
    }

    @Test
    public void moreThanTwentyNumbersGoInBatches()
    {
        DB db = new DB(RuntimeEnvironment.getApplication());
        // Adds members 10 to 48, making 45 with phones, so the SMS goes through SendSMS in batches
        // of 20, 20 and 5.
        for (int i = 10; i < 49; i++)
            db.sql_exec("insert into member(book,member,name,phone) values(1," + i + ",'M" + i + "','0" + i + "')");
        db.sql_exec("update member set phone='0'||member where member<10");
        Member member = openBook(Member.class);
        select(member, R.id.sms);
        SendSMS send = follow(member, SendSMS.class);
        assertEquals(3, send.adap.getCount());

        View last = send.adap.getView(2, null, send.list());
        assertEquals("41~45", ((TextView) last.findViewById(R.id.txt)).getText().toString());
        // The last batch covers members 41 to 45, and its button shows its size.
        assertEquals("Send 5", ((Button) last.findViewById(R.id.btn)).getText().toString());

        ((EditText) send.findViewById(R.id.msg)).setText("see you");
        send.adap.getView(0, null, send.list()).findViewById(R.id.btn).performClick();
        Intent sms = shadowOf(send).getNextStartedActivity();
        // Sending the first batch passes its 20 numbers and the typed message, and only that batch
        // is then marked as sent.
        assertEquals(20, sms.getData().getSchemeSpecificPart().split(";").length);
        assertEquals("see you", sms.getStringExtra("sms_body"));
        assertTrue(send.adap.outs()[0]);
        assertTrue(!send.adap.outs()[1]);
    }
}
