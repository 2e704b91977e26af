/*
 * Checks CDispositivo's schedule rules on devices built from Gson JSON objects and from an XML
 * element. Each device is checked three ways: the weekday text from getHorarios, the validity text
 * from getValid, and the HORARIO_* state that enHorario returns for a given local date and time.
 * Weekday ranges, a second range per day, the date bounds and holidays each decide some of those
 * states. Empty or malformed dates are checked to leave a bound unset while the schedule still
 * applies.
 */
package com.branebex.entrix.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/** The schedule rules that the schedule popup and the door states rest on. */
@RunWith(RobolectricTestRunner.class)
public class CDispositivoTest {

    /**
     * Builds a device valid through 2026 that refuses entry on holidays. tipo, dias and festivos
     * are spliced in raw, so dias and festivos must be comma-separated JSON objects or empty.
     */
    static CDispositivo device(String tipo, String dias, String festivos) {
        return new CDispositivo(JsonParser.parseString("{\"Codigo\": \"1-2\", \"TipoDispositivo\": \"" + tipo + "\","
                + " \"FechaInicio\": \"2026-01-01T00:00:00\", \"FechaFin\": \"2026-12-31T00:00:00\", \"NoEntrarFestivos\": true,"
                + " \"ListaDias\": [" + dias + "], \"ListaDiasFestivos\": [" + festivos + "]}").getAsJsonObject());
    }

    /**
     * Parses in the JVM's default time zone, so "2026-03-02 08:30" is that local time.
     */
    static Date at(String when) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when);
    }

    // DiaSemana counts from Monday (0); the popup lists Monday to Saturday, then Sunday
    static final String SUNDAY_AND_MONDAY = "{\"DiaSemana\": 6, \"HoraInicial\": \"10:00\", \"HoraFinal\": \"12:00\"},"
            + " {\"DiaSemana\": 0, \"HoraInicial\": \"08:00\", \"HoraFinal\": \"09:00\", \"HoraInicial2\": \"18:00\", \"HoraFinal2\": \"20:30\"}";

    @Test
    public void scheduleTextListsMondayFirstAndSundayLastWithBothRanges() {
        CDispositivo premium = device("2", SUNDAY_AND_MONDAY, "");
        // Sunday (6) comes before Monday (0) in the input, yet the text lists Monday first. A tab
        // follows the day name, and the two ranges are joined by ", ".
        assertEquals("Lunes\t08:00-09:00, 18:00-20:30\nDomingo\t10:00-12:00", premium.getHorarios());
        // Dates print as d-M-yyyy without leading zeros, and NoEntrarFestivos adds the second
        // line.
        assertEquals("Válido del 1-1-2026 al 31-12-2026.\nNo válido en festivos.", premium.getValid());
    }

    @Test
    public void basicDeviceShowsItsFixedTextAndOpensAnyTimeWithinItsDates() throws Exception {
        CDispositivo basic = device("1", "", "");
        // Type 1 ignores weekday ranges: it gets the fixed any-time text and no validity text,
        // even with dates and the holiday flag set.
        assertEquals("Acceso permitido a todas horas.", basic.getHorarios());
        assertEquals("", basic.getValid());
        assertEquals(CDispositivo.HORARIO_OK, basic.enHorario(at("2026-03-04 03:00")));
        // 2027-01-02 is after FechaFin, so the date bounds still apply to a basic device.
        assertEquals(CDispositivo.HORARIO_FUERADEFECHAS, basic.enHorario(at("2027-01-02 10:00")));
    }

    @Test
    public void hoursSecondRangeAndHolidaysDecideThePremiumState() throws Exception {
        CDispositivo premium = device("2", SUNDAY_AND_MONDAY, "{\"FechaFestivo\": \"2026-03-09T00:00:00\", \"NombreFestivo\": \"Fiesta\"}");
        // 2026-03-02 is a Monday
        assertEquals(CDispositivo.HORARIO_OK, premium.enHorario(at("2026-03-02 08:30")));
        // 19:00 falls in Monday's second range, 18:00-20:30.
        assertEquals(CDispositivo.HORARIO_OK, premium.enHorario(at("2026-03-02 19:00")));
        // 12:00 is in neither Monday range, 08:00-09:00 or 18:00-20:30.
        assertEquals(CDispositivo.HORARIO_FUERADEHORAS, premium.enHorario(at("2026-03-02 12:00")));
        // 2026-03-03 is a Tuesday, which has no entry in ListaDias, so every hour is out of hours.
        assertEquals(CDispositivo.HORARIO_FUERADEHORAS, premium.enHorario(at("2026-03-03 08:30")));
        // 2026-03-08 is a Sunday and 11:00 lies within its 10:00-12:00 range.
        assertEquals(CDispositivo.HORARIO_OK, premium.enHorario(at("2026-03-08 11:00")));
        // 2026-03-09 is a Monday and 08:30 is inside its hours, so the listed holiday alone yields
        // HORARIO_FESTIVO.
        assertEquals(CDispositivo.HORARIO_FESTIVO, premium.enHorario(at("2026-03-09 08:30")));
    }

    @Test
    public void emptyOrMalformedDatesLeaveNoBoundAndKeepTheSchedule() throws Exception {
        // An empty FechaInicio and a FechaFin not in the ISO form both leave their bound unset.
        // The holiday with an empty date is skipped, and NoEntrarFestivos is absent.
        CDispositivo json = new CDispositivo(JsonParser.parseString("{\"TipoDispositivo\": \"2\", \"FechaInicio\": \"\", \"FechaFin\": \"31/12/2026\","
                + " \"ListaDias\": [" + SUNDAY_AND_MONDAY + "], \"ListaDiasFestivos\": [{\"FechaFestivo\": \"\"}]}").getAsJsonObject());
        assertEquals(CDispositivo.HORARIO_OK, json.enHorario(at("2026-03-02 08:30")));
        // The schedule still holds without bounds: Tuesday stays out of hours.
        assertEquals(CDispositivo.HORARIO_FUERADEHORAS, json.enHorario(at("2026-03-03 08:30")));
        assertEquals("Lunes\t08:00-09:00, 18:00-20:30\nDomingo\t10:00-12:00", json.getHorarios());
        // With no start bound the text shows the epoch, formatted in the default time zone.
        // Without an end bound or the holiday flag, no further part follows.
        assertEquals("Válido desde el " + new SimpleDateFormat("d-M-yyyy").format(new Date(0)) + ".", json.getValid());

        // The XML form names the weekday ("Lunes") instead of numbering it. Its empty FechaFin and
        // unparsable holiday date leave no end bound and no holiday.
        CDispositivo xml = new CDispositivo(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<CDispositivo><TipoDispositivo>2</TipoDispositivo><FechaInicio>2026-01-01T00:00:00</FechaInicio><FechaFin></FechaFin>"
                + "<ListaDias><Dia><DiaSemana>Lunes</DiaSemana><HoraInicial>08:00</HoraInicial><HoraFinal>09:00</HoraFinal></Dia></ListaDias>"
                + "<ListaDiasFestivos><CDiaFestivo><FechaFestivo>x</FechaFestivo></CDiaFestivo></ListaDiasFestivos></CDispositivo>"))).getDocumentElement());
        // 2027-03-01 is a Monday after 2026, accepted because no end bound was set.
        assertEquals(CDispositivo.HORARIO_OK, xml.enHorario(at("2027-03-01 08:30")));
        assertEquals("Lunes\t08:00-09:00", xml.getHorarios());
    }
}
