/*
 * Holds eight groups of int constants, named by upper- or lower-case letter with no suffix or with
 * suffix 0, 1 or 2. All are compile-time constants, so javac copies their values into any class
 * that reads them, and a changed value reaches such a class only when it is recompiled too. The
 * values are all distinct and lie within 845 of one another. The SuppressWarnings annotation only
 * silences an IDE spelling inspection on the names and has no effect at run time.
 */
package com.syvabex.driverearnings;

//資源 id 常數
@SuppressWarnings("SpellCheckingInspection")
public final class ResourceIds {

    //大寫字母，無後綴
    public static final int resUpperA = 2131296496;
    /**
     * Values rise from A to Z, but the gaps between letters vary, so no constant can be worked out
     * from another by letter position and each must be listed. This group starts right after
     * resLowerZ, whose value is one lower than resUpperA.
     */
    public static final int resUpperB = 2131296497;
    public static final int resUpperC = 2131296500;
    public static final int resUpperD = 2131296502;
    public static final int resUpperE = 2131296503;
    public static final int resUpperF = 2131296504;
    public static final int resUpperG = 2131296505;
    public static final int resUpperH = 2131296523;
    public static final int resUpperI = 2131296530;
    public static final int resUpperJ = 2131296532;
    public static final int resUpperK = 2131296535;
    public static final int resUpperL = 2131296536;
    public static final int resUpperM = 2131296537;
    public static final int resUpperN = 2131296538;
    public static final int resUpperO = 2131296552;
    public static final int resUpperP = 2131296553;
    public static final int resUpperQ = 2131296581;
    public static final int resUpperR = 2131296582;
    public static final int resUpperS = 2131296583;
    public static final int resUpperT = 2131296648;
    public static final int resUpperU = 2131296649;
    public static final int resUpperV = 2131296650;
    public static final int resUpperW = 2131296652;
    public static final int resUpperX = 2131296653;
    public static final int resUpperY = 2131296656;
    public static final int resUpperZ = 2131296657;

    //小寫字母，無後綴
    public static final int resLowerA = 2131296397;
    /**
     * This is the lowest group of the whole class, also rising from a to z with uneven gaps. Its
     * top value, resLowerZ, sits directly below resUpperA.
     */
    public static final int resLowerB = 2131296398;
    public static final int resLowerC = 2131296412;
    public static final int resLowerD = 2131296414;
    public static final int resLowerE = 2131296415;
    public static final int resLowerF = 2131296417;
    public static final int resLowerG = 2131296418;
    public static final int resLowerH = 2131296420;
    public static final int resLowerI = 2131296422;
    public static final int resLowerJ = 2131296424;
    public static final int resLowerK = 2131296425;
    public static final int resLowerL = 2131296426;
    public static final int resLowerM = 2131296427;
    public static final int resLowerN = 2131296428;
    public static final int resLowerO = 2131296429;
    public static final int resLowerP = 2131296430;
    public static final int resLowerQ = 2131296431;
    public static final int resLowerR = 2131296432;
    public static final int resLowerS = 2131296434;
    public static final int resLowerT = 2131296435;
    public static final int resLowerU = 2131296436;
    public static final int resLowerV = 2131296437;
    public static final int resLowerW = 2131296439;
    public static final int resLowerX = 2131296470;
    public static final int resLowerY = 2131296494;
    public static final int resLowerZ = 2131296495;

    //大寫字母，後綴 0
    public static final int resUpperA0 = 2131296725;
    /**
     * Every value here lies above the lower-case suffix 0 group and below the lower-case suffix 1
     * group. resUpperA0 is one more than resLowerZ0.
     */
    public static final int resUpperB0 = 2131296726;
    public static final int resUpperC0 = 2131296729;
    public static final int resUpperD0 = 2131296753;
    public static final int resUpperE0 = 2131296779;
    public static final int resUpperF0 = 2131296780;
    public static final int resUpperG0 = 2131296782;
    public static final int resUpperH0 = 2131296783;
    public static final int resUpperI0 = 2131296784;
    public static final int resUpperJ0 = 2131296824;
    public static final int resUpperK0 = 2131296825;
    public static final int resUpperL0 = 2131296834;
    public static final int resUpperM0 = 2131296835;
    public static final int resUpperN0 = 2131296836;
    public static final int resUpperO0 = 2131296837;
    public static final int resUpperP0 = 2131296838;
    public static final int resUpperQ0 = 2131296841;
    public static final int resUpperR0 = 2131296850;
    public static final int resUpperS0 = 2131296878;
    public static final int resUpperT0 = 2131296904;
    public static final int resUpperU0 = 2131296909;
    public static final int resUpperV0 = 2131296911;
    public static final int resUpperW0 = 2131296912;
    public static final int resUpperX0 = 2131296913;
    public static final int resUpperY0 = 2131296915;
    public static final int resUpperZ0 = 2131296917;

    //小寫字母，後綴 0
    public static final int resLowerA0 = 2131296659;
    /**
     * The values run from a block of consecutive numbers for a to u into wider gaps for v to z.
     * All of them lie between the upper-case group with no suffix and the upper-case suffix 0
     * group.
     */
    public static final int resLowerB0 = 2131296660;
    public static final int resLowerC0 = 2131296666;
    public static final int resLowerD0 = 2131296667;
    public static final int resLowerE0 = 2131296668;
    public static final int resLowerF0 = 2131296669;
    public static final int resLowerG0 = 2131296670;
    public static final int resLowerH0 = 2131296671;
    public static final int resLowerI0 = 2131296672;
    public static final int resLowerJ0 = 2131296673;
    public static final int resLowerK0 = 2131296674;
    public static final int resLowerL0 = 2131296675;
    public static final int resLowerM0 = 2131296676;
    public static final int resLowerN0 = 2131296677;
    public static final int resLowerO0 = 2131296678;
    public static final int resLowerP0 = 2131296679;
    public static final int resLowerQ0 = 2131296681;
    public static final int resLowerR0 = 2131296682;
    public static final int resLowerS0 = 2131296683;
    public static final int resLowerT0 = 2131296684;
    public static final int resLowerU0 = 2131296685;
    public static final int resLowerV0 = 2131296712;
    public static final int resLowerW0 = 2131296715;
    public static final int resLowerX0 = 2131296717;
    public static final int resLowerY0 = 2131296723;
    public static final int resLowerZ0 = 2131296724;

    //大寫字母，後綴 1
    public static final int resUpperA1 = 2131297028;
    /**
     * The values lie above every lower-case suffix 1 value, and resUpperZ1 sits directly below
     * resLowerA2.
     */
    public static final int resUpperB1 = 2131297031;
    public static final int resUpperC1 = 2131297032;
    public static final int resUpperD1 = 2131297033;
    public static final int resUpperE1 = 2131297035;
    public static final int resUpperF1 = 2131297036;
    public static final int resUpperG1 = 2131297037;
    public static final int resUpperH1 = 2131297140;
    public static final int resUpperI1 = 2131297141;
    public static final int resUpperJ1 = 2131297142;
    public static final int resUpperK1 = 2131297143;
    public static final int resUpperL1 = 2131297153;
    public static final int resUpperM1 = 2131297154;
    public static final int resUpperN1 = 2131297155;
    public static final int resUpperO1 = 2131297157;
    public static final int resUpperP1 = 2131297158;
    public static final int resUpperQ1 = 2131297159;
    public static final int resUpperR1 = 2131297160;
    public static final int resUpperS1 = 2131297161;
    public static final int resUpperT1 = 2131297166;
    public static final int resUpperU1 = 2131297167;
    public static final int resUpperV1 = 2131297168;
    public static final int resUpperW1 = 2131297170;
    public static final int resUpperX1 = 2131297173;
    public static final int resUpperY1 = 2131297174;
    public static final int resUpperZ1 = 2131297175;

    //小寫字母，後綴 1
    public static final int resLowerA1 = 2131296919;
    /**
     * Each value lies above the upper-case suffix 0 group and below the upper-case suffix 1 group.
     * The letters a to u are nearly consecutive, with a jump before v.
     */
    public static final int resLowerB1 = 2131296920;
    public static final int resLowerC1 = 2131296921;
    public static final int resLowerD1 = 2131296922;
    public static final int resLowerE1 = 2131296923;
    public static final int resLowerF1 = 2131296924;
    public static final int resLowerG1 = 2131296925;
    public static final int resLowerH1 = 2131296926;
    public static final int resLowerI1 = 2131296927;
    public static final int resLowerJ1 = 2131296928;
    public static final int resLowerK1 = 2131296929;
    public static final int resLowerL1 = 2131296930;
    public static final int resLowerM1 = 2131296931;
    public static final int resLowerN1 = 2131296932;
    public static final int resLowerO1 = 2131296934;
    public static final int resLowerP1 = 2131296935;
    public static final int resLowerQ1 = 2131296936;
    public static final int resLowerR1 = 2131296937;
    public static final int resLowerS1 = 2131296939;
    public static final int resLowerT1 = 2131296941;
    public static final int resLowerU1 = 2131296942;
    public static final int resLowerV1 = 2131297014;
    public static final int resLowerW1 = 2131297015;
    public static final int resLowerX1 = 2131297016;
    public static final int resLowerY1 = 2131297017;
    public static final int resLowerZ1 = 2131297018;

    //大寫字母，後綴 2
    public static final int resUpperA2 = 2131297213;
    /**
     * This group stops at L, twelve constants in all, so any name from M2 to Z2 does not exist and
     * would fail to compile. It holds the highest values in the class.
     */
    public static final int resUpperB2 = 2131297214;
    public static final int resUpperC2 = 2131297215;
    public static final int resUpperD2 = 2131297216;
    public static final int resUpperE2 = 2131297217;
    public static final int resUpperF2 = 2131297218;
    public static final int resUpperG2 = 2131297236;
    public static final int resUpperH2 = 2131297237;
    public static final int resUpperI2 = 2131297239;
    public static final int resUpperJ2 = 2131297240;
    public static final int resUpperK2 = 2131297241;
    public static final int resUpperL2 = 2131297242;

    //小寫字母，後綴 2
    public static final int resLowerA2 = 2131297176;
    /**
     * Across the class, sorting the values puts lower case before upper case within each suffix,
     * and the suffixes in the order none, 0, 1, 2. This group ends just below resUpperA2.
     */
    public static final int resLowerB2 = 2131297177;
    public static final int resLowerC2 = 2131297178;
    public static final int resLowerD2 = 2131297179;
    public static final int resLowerE2 = 2131297180;
    public static final int resLowerF2 = 2131297181;
    public static final int resLowerG2 = 2131297182;
    public static final int resLowerH2 = 2131297183;
    public static final int resLowerI2 = 2131297184;
    public static final int resLowerJ2 = 2131297185;
    public static final int resLowerK2 = 2131297186;
    public static final int resLowerL2 = 2131297187;
    public static final int resLowerM2 = 2131297188;
    public static final int resLowerN2 = 2131297189;
    public static final int resLowerO2 = 2131297196;
    public static final int resLowerP2 = 2131297197;
    public static final int resLowerQ2 = 2131297199;
    public static final int resLowerR2 = 2131297200;
    public static final int resLowerS2 = 2131297201;
    public static final int resLowerT2 = 2131297202;
    public static final int resLowerU2 = 2131297203;
    public static final int resLowerV2 = 2131297205;
    public static final int resLowerW2 = 2131297207;
    public static final int resLowerX2 = 2131297209;
    public static final int resLowerY2 = 2131297210;
    public static final int resLowerZ2 = 2131297211;
}
