/*
 * Holds named integer constants grouped into nested holder classes, so other code can refer to a
 * numeric identifier by a symbolic name instead of a bare literal. Each constant's name is the
 * letters ID_ followed by its own value in upper-case hexadecimal, and within one holder class
 * every value shares the same upper 16 bits, which differ from those of every other holder. As a
 * result no two constants anywhere in the file carry the same value. Neither the outer class nor
 * any holder keeps state or runs code beyond field initialisation, so there is no call order to
 * respect.
 */
package info.selmevia.usageanalyzer;

// Resource identifiers of the app, one nested class per resource type.
public final class ResourceIds {
    /**
     * The private constructor and the final modifier together keep the outer class from being
     * instantiated or subclassed, so it serves only as a namespace. Because the holders are static
     * nested classes, callers reach a constant as ResourceIds.StringIds.ID_7F06001A without
     * creating any object. Every holder below repeats the same private-constructor pattern, so
     * none of them can be instantiated either. Removing a private constructor would quietly give
     * that class a public default constructor and let meaningless instances exist.
     */
    private ResourceIds() {}

    /**
     * Holds four constants whose values run without a break from 0x7f030000 to 0x7f030003, all
     * sharing the upper half 0x7f03. Since every field is static final and initialised with a
     * literal, each one is a compile-time constant under Java rules, so javac copies the number
     * into every class that reads it. If a value here changes, any class compiled against the old
     * value keeps the old number until it is recompiled as well.
     */
    public static final class AttrIds {
        /**
         * As a worked number, 0x7f030000 equals 2130903040 in decimal: 0x7f000000 is 2130706432,
         * and 0x030000 adds 196608. Every value in the file has 0x7f as its top byte, which stays
         * below 0x80. That keeps each constant a positive int no larger than Integer.MAX_VALUE
         * (0x7fffffff, 2147483647), so the hexadecimal literals fit an int without a sign wrap and
         * compare as expected with ordinary signed int comparisons.
         */
        public static final int ID_7F030000 = 0x7f030000;
        public static final int ID_7F030001 = 0x7f030001;
        public static final int ID_7F030002 = 0x7f030002;
        /**
         * This is the last attr constant. Its low 16 bits are 3, and value & 0xffff gives 3. The
         * four attr values are contiguous, so a loop from ID_7F030000 to ID_7F030003 inclusive
         * visits exactly these four constants. That holds only for this class and for AnimIds:
         * most other holders skip low values, so stepping by one between their first and last
         * constants reaches numbers that no field here declares.
         */
        public static final int ID_7F030003 = 0x7f030003;

        private AttrIds() {}
    }

    /**
     * Holds 28 constants that all share the upper half 0x7f06, ranging from 0x7f06001a to
     * 0x7f060103 in ascending declaration order. The low halves are sparse. After 0x7f06001c the
     * next value is 0x7f060038, so adding an offset to one constant does not reliably land on
     * another. To turn a number back into a field, compare it against the declared fields rather
     * than computing a position.
     */
    public static final class StringIds {
        /**
         * Worked split of this value: 0x7f06001a >>> 16 gives 0x7f06, the prefix every StringIds
         * constant shares, and 0x7f06001a & 0xffff gives 0x001a, which is 26. In decimal the whole
         * value is 2131099674, that is 2130706432 + 393216 + 26. The field name repeats the
         * hexadecimal digits exactly, so when a value is edited the name has to be edited with it,
         * or the two will disagree.
         */
        public static final int ID_7F06001A = 0x7f06001a;
        public static final int ID_7F06001B = 0x7f06001b;
        public static final int ID_7F06001C = 0x7f06001c;
        public static final int ID_7F060038 = 0x7f060038;
        public static final int ID_7F060039 = 0x7f060039;
        public static final int ID_7F06003A = 0x7f06003a;
        public static final int ID_7F06003B = 0x7f06003b;
        public static final int ID_7F06003C = 0x7f06003c;
        public static final int ID_7F06003D = 0x7f06003d;
        public static final int ID_7F060051 = 0x7f060051;
        public static final int ID_7F060052 = 0x7f060052;
        public static final int ID_7F060053 = 0x7f060053;
        public static final int ID_7F060054 = 0x7f060054;
        public static final int ID_7F060060 = 0x7f060060;
        public static final int ID_7F06008B = 0x7f06008b;
        /**
         * From here the string values step from 0x7f06008b to 0x7f060090, a gap of five in the low
         * half, and then continue through 0x7f060091. Gaps like this mean a value read at run
         * time, for example from a stored setting, has to be checked against the declared
         * constants before it is treated as one of them. No arithmetic rule in this class maps an
         * arbitrary number in the range onto a field.
         */
        public static final int ID_7F060090 = 0x7f060090;
        public static final int ID_7F060091 = 0x7f060091;
        public static final int ID_7F060094 = 0x7f060094;
        public static final int ID_7F060095 = 0x7f060095;
        public static final int ID_7F060096 = 0x7f060096;
        public static final int ID_7F060097 = 0x7f060097;
        public static final int ID_7F0600E1 = 0x7f0600e1;
        public static final int ID_7F0600E5 = 0x7f0600e5;
        public static final int ID_7F0600F5 = 0x7f0600f5;
        public static final int ID_7F0600F6 = 0x7f0600f6;
        public static final int ID_7F0600F7 = 0x7f0600f7;
        public static final int ID_7F060100 = 0x7f060100;
        /**
         * This is the highest string value, whose low half is 0x103, or 259. The class therefore
         * spans 259 - 26 + 1 = 234 possible low values but declares only 28 of them. A table
         * indexed directly by the low half would need 234 slots to hold 28 entries. Keying a map
         * by the full int value avoids that waste and keeps lookups independent of how sparse the
         * values are.
         */
        public static final int ID_7F060103 = 0x7f060103;

        private StringIds() {}
    }

    /**
     * Holds 78 constants sharing the upper half 0x7f07, from 0x7f07004e to 0x7f0701a9, declared in
     * ascending order. Any two fields in this class have the same upper 16 bits, so comparing two
     * drawable constants only compares their low halves. A constant from another holder, such as a
     * ColorIds value with prefix 0x7f08, always compares greater than every drawable value here,
     * because its prefix is higher.
     */
    public static final class DrawableIds {
        /**
         * Worked example of a gap: this value has a low half of 0x4e, or 78. The next field
         * declares 0x7f070050, a low half of 80, and no field here holds 0x7f07004f. Code that
         * assumes consecutive drawables differ by one would produce 0x7f07004f from this constant.
         * That number has no name in this file and would not equal any declared constant.
         */
        public static final int ID_7F07004E = 0x7f07004e;
        public static final int ID_7F070050 = 0x7f070050;
        public static final int ID_7F070051 = 0x7f070051;
        public static final int ID_7F070052 = 0x7f070052;
        public static final int ID_7F070053 = 0x7f070053;
        public static final int ID_7F070054 = 0x7f070054;
        public static final int ID_7F070055 = 0x7f070055;
        public static final int ID_7F070056 = 0x7f070056;
        public static final int ID_7F070060 = 0x7f070060;
        public static final int ID_7F070061 = 0x7f070061;
        public static final int ID_7F070062 = 0x7f070062;
        public static final int ID_7F070063 = 0x7f070063;
        public static final int ID_7F070064 = 0x7f070064;
        public static final int ID_7F070067 = 0x7f070067;
        public static final int ID_7F070068 = 0x7f070068;
        public static final int ID_7F070069 = 0x7f070069;
        public static final int ID_7F07006A = 0x7f07006a;
        public static final int ID_7F07006B = 0x7f07006b;
        public static final int ID_7F07006C = 0x7f07006c;
        public static final int ID_7F070070 = 0x7f070070;
        public static final int ID_7F070071 = 0x7f070071;
        public static final int ID_7F070072 = 0x7f070072;
        public static final int ID_7F070073 = 0x7f070073;
        public static final int ID_7F070074 = 0x7f070074;
        public static final int ID_7F070075 = 0x7f070075;
        public static final int ID_7F070076 = 0x7f070076;
        public static final int ID_7F070077 = 0x7f070077;
        public static final int ID_7F07007F = 0x7f07007f;
        public static final int ID_7F070080 = 0x7f070080;
        public static final int ID_7F070081 = 0x7f070081;
        public static final int ID_7F0700B4 = 0x7f0700b4;
        public static final int ID_7F0700B5 = 0x7f0700b5;
        public static final int ID_7F0700B6 = 0x7f0700b6;
        public static final int ID_7F0700BA = 0x7f0700ba;
        public static final int ID_7F0700BC = 0x7f0700bc;
        public static final int ID_7F0700BD = 0x7f0700bd;
        public static final int ID_7F0700BE = 0x7f0700be;
        public static final int ID_7F0700C6 = 0x7f0700c6;
        public static final int ID_7F0700C7 = 0x7f0700c7;
        public static final int ID_7F0700C8 = 0x7f0700c8;
        public static final int ID_7F0700C9 = 0x7f0700c9;
        public static final int ID_7F0700CA = 0x7f0700ca;
        public static final int ID_7F0700CB = 0x7f0700cb;
        public static final int ID_7F0700CC = 0x7f0700cc;
        public static final int ID_7F0700CD = 0x7f0700cd;
        public static final int ID_7F0700CE = 0x7f0700ce;
        public static final int ID_7F0700CF = 0x7f0700cf;
        public static final int ID_7F0700D3 = 0x7f0700d3;
        public static final int ID_7F0700D4 = 0x7f0700d4;
        public static final int ID_7F0700D5 = 0x7f0700d5;
        public static final int ID_7F0700D6 = 0x7f0700d6;
        public static final int ID_7F0700DC = 0x7f0700dc;
        public static final int ID_7F0700DD = 0x7f0700dd;
        public static final int ID_7F0700DE = 0x7f0700de;
        public static final int ID_7F0700DF = 0x7f0700df;
        public static final int ID_7F0700E0 = 0x7f0700e0;
        public static final int ID_7F0700E1 = 0x7f0700e1;
        public static final int ID_7F0700E2 = 0x7f0700e2;
        public static final int ID_7F0700E3 = 0x7f0700e3;
        /**
         * The drawable values jump here from 0x7f0700e3, low half 227, to 0x7f070175, low half
         * 373, a step of 146 with no constant in between. Ascending order still holds across the
         * jump, so a sorted search over the declared drawable values keeps working. Only offset
         * arithmetic between neighbours breaks, because the distance between adjacent fields
         * varies from one to well over a hundred.
         */
        public static final int ID_7F070175 = 0x7f070175;
        public static final int ID_7F070176 = 0x7f070176;
        public static final int ID_7F070186 = 0x7f070186;
        public static final int ID_7F070187 = 0x7f070187;
        public static final int ID_7F070188 = 0x7f070188;
        public static final int ID_7F070189 = 0x7f070189;
        public static final int ID_7F07018A = 0x7f07018a;
        public static final int ID_7F07018B = 0x7f07018b;
        public static final int ID_7F070191 = 0x7f070191;
        public static final int ID_7F070192 = 0x7f070192;
        public static final int ID_7F070193 = 0x7f070193;
        public static final int ID_7F07019A = 0x7f07019a;
        public static final int ID_7F0701A3 = 0x7f0701a3;
        public static final int ID_7F0701A4 = 0x7f0701a4;
        public static final int ID_7F0701A5 = 0x7f0701a5;
        public static final int ID_7F0701A6 = 0x7f0701a6;
        public static final int ID_7F0701A7 = 0x7f0701a7;
        public static final int ID_7F0701A8 = 0x7f0701a8;
        /**
         * This is the highest drawable value, with low half 0x1a9, or 425. From 78 to 425 there
         * are 348 possible low values, of which this class declares 78. The values 0x7f0701a3
         * through 0x7f0701a9 form the final contiguous run of seven. A new drawable appended here
         * has to keep the 0x7f07 prefix, or it stops sorting with the others.
         */
        public static final int ID_7F0701A9 = 0x7f0701a9;

        private DrawableIds() {}
    }

    /**
     * Holds 103 constants sharing the upper half 0x7f08, from 0x7f080066 to 0x7f080152, in
     * ascending order. These ints are identifiers, not colour values. Nothing in this file gives
     * them alpha, red, green or blue meaning, and splitting them into colour channels would yield
     * numbers unrelated to any colour. Treat them only as keys and keep the prefix unchanged when
     * adding entries, so they stay distinct from the other holders' values.
     */
    public static final class ColorIds {
        public static final int ID_7F080066 = 0x7f080066;
        public static final int ID_7F080067 = 0x7f080067;
        public static final int ID_7F080068 = 0x7f080068;
        public static final int ID_7F080069 = 0x7f080069;
        public static final int ID_7F08006A = 0x7f08006a;
        public static final int ID_7F08006B = 0x7f08006b;
        public static final int ID_7F08006E = 0x7f08006e;
        public static final int ID_7F0800A1 = 0x7f0800a1;
        public static final int ID_7F0800A4 = 0x7f0800a4;
        public static final int ID_7F0800A5 = 0x7f0800a5;
        public static final int ID_7F0800C7 = 0x7f0800c7;
        public static final int ID_7F0800C8 = 0x7f0800c8;
        public static final int ID_7F0800CB = 0x7f0800cb;
        public static final int ID_7F0800CC = 0x7f0800cc;
        public static final int ID_7F0800CD = 0x7f0800cd;
        public static final int ID_7F0800CE = 0x7f0800ce;
        public static final int ID_7F0800CF = 0x7f0800cf;
        public static final int ID_7F0800D0 = 0x7f0800d0;
        public static final int ID_7F0800D1 = 0x7f0800d1;
        public static final int ID_7F0800D2 = 0x7f0800d2;
        public static final int ID_7F0800D3 = 0x7f0800d3;
        public static final int ID_7F0800D4 = 0x7f0800d4;
        public static final int ID_7F0800D6 = 0x7f0800d6;
        public static final int ID_7F0800D7 = 0x7f0800d7;
        public static final int ID_7F0800D9 = 0x7f0800d9;
        public static final int ID_7F0800E0 = 0x7f0800e0;
        public static final int ID_7F0800E1 = 0x7f0800e1;
        public static final int ID_7F0800E2 = 0x7f0800e2;
        public static final int ID_7F0800E3 = 0x7f0800e3;
        public static final int ID_7F0800E4 = 0x7f0800e4;
        public static final int ID_7F0800E6 = 0x7f0800e6;
        public static final int ID_7F0800E7 = 0x7f0800e7;
        public static final int ID_7F0800E8 = 0x7f0800e8;
        public static final int ID_7F0800E9 = 0x7f0800e9;
        public static final int ID_7F0800EB = 0x7f0800eb;
        public static final int ID_7F0800EC = 0x7f0800ec;
        public static final int ID_7F0800ED = 0x7f0800ed;
        public static final int ID_7F0800EE = 0x7f0800ee;
        public static final int ID_7F0800EF = 0x7f0800ef;
        public static final int ID_7F0800F0 = 0x7f0800f0;
        public static final int ID_7F0800F1 = 0x7f0800f1;
        public static final int ID_7F0800F2 = 0x7f0800f2;
        public static final int ID_7F0800F3 = 0x7f0800f3;
        public static final int ID_7F0800F6 = 0x7f0800f6;
        public static final int ID_7F0800F7 = 0x7f0800f7;
        public static final int ID_7F0800FA = 0x7f0800fa;
        public static final int ID_7F0800FB = 0x7f0800fb;
        public static final int ID_7F0800FC = 0x7f0800fc;
        public static final int ID_7F0800FD = 0x7f0800fd;
        public static final int ID_7F0800FE = 0x7f0800fe;
        public static final int ID_7F0800FF = 0x7f0800ff;
        public static final int ID_7F080100 = 0x7f080100;
        public static final int ID_7F080101 = 0x7f080101;
        /**
         * A run without gaps begins here. Every low value from 0x106 (262) through 0x133 (307) is
         * declared, which gives 307 - 262 + 1 = 46 constants. Within this run only, ID_7F080106 +
         * k equals the constant whose low half is 262 + k, for k from 0 to 45. Outside the run,
         * for example just before 0x106 where the previous value is 0x7f080101, that arithmetic
         * lands on undeclared numbers.
         */
        public static final int ID_7F080106 = 0x7f080106;
        public static final int ID_7F080107 = 0x7f080107;
        public static final int ID_7F080108 = 0x7f080108;
        public static final int ID_7F080109 = 0x7f080109;
        public static final int ID_7F08010A = 0x7f08010a;
        public static final int ID_7F08010B = 0x7f08010b;
        public static final int ID_7F08010C = 0x7f08010c;
        public static final int ID_7F08010D = 0x7f08010d;
        public static final int ID_7F08010E = 0x7f08010e;
        public static final int ID_7F08010F = 0x7f08010f;
        public static final int ID_7F080110 = 0x7f080110;
        public static final int ID_7F080111 = 0x7f080111;
        public static final int ID_7F080112 = 0x7f080112;
        public static final int ID_7F080113 = 0x7f080113;
        public static final int ID_7F080114 = 0x7f080114;
        public static final int ID_7F080115 = 0x7f080115;
        public static final int ID_7F080116 = 0x7f080116;
        public static final int ID_7F080117 = 0x7f080117;
        public static final int ID_7F080118 = 0x7f080118;
        public static final int ID_7F080119 = 0x7f080119;
        public static final int ID_7F08011A = 0x7f08011a;
        public static final int ID_7F08011B = 0x7f08011b;
        public static final int ID_7F08011C = 0x7f08011c;
        public static final int ID_7F08011D = 0x7f08011d;
        public static final int ID_7F08011E = 0x7f08011e;
        public static final int ID_7F08011F = 0x7f08011f;
        public static final int ID_7F080120 = 0x7f080120;
        public static final int ID_7F080121 = 0x7f080121;
        public static final int ID_7F080122 = 0x7f080122;
        public static final int ID_7F080123 = 0x7f080123;
        public static final int ID_7F080124 = 0x7f080124;
        public static final int ID_7F080125 = 0x7f080125;
        public static final int ID_7F080126 = 0x7f080126;
        public static final int ID_7F080127 = 0x7f080127;
        public static final int ID_7F080128 = 0x7f080128;
        public static final int ID_7F080129 = 0x7f080129;
        public static final int ID_7F08012A = 0x7f08012a;
        public static final int ID_7F08012B = 0x7f08012b;
        public static final int ID_7F08012C = 0x7f08012c;
        public static final int ID_7F08012D = 0x7f08012d;
        public static final int ID_7F08012E = 0x7f08012e;
        public static final int ID_7F08012F = 0x7f08012f;
        public static final int ID_7F080130 = 0x7f080130;
        public static final int ID_7F080131 = 0x7f080131;
        public static final int ID_7F080132 = 0x7f080132;
        public static final int ID_7F080133 = 0x7f080133;
        /**
         * After the contiguous run ends at 0x7f080133, the colour values skip to 0x7f08014b and
         * then advance by two: 0x14b, 0x14d and 0x14f, before reaching 0x152. These odd steps are
         * another reason to match values against the declared fields directly, as a switch over
         * the constants does. Being compile-time constants, they are all legal case labels in a
         * switch.
         */
        public static final int ID_7F08014B = 0x7f08014b;
        public static final int ID_7F08014D = 0x7f08014d;
        public static final int ID_7F08014F = 0x7f08014f;
        /**
         * This is the highest colour value, with low half 0x152, or 338. Since the lowest is 0x66,
         * or 102, the class covers 237 possible low values with 103 constants. A switch whose case
         * labels mix constants from this class and from any other holder cannot raise a
         * duplicate-label compile error. Every holder uses a different upper half, so no two
         * constants in the file are equal.
         */
        public static final int ID_7F080152 = 0x7f080152;

        private ColorIds() {}
    }

    /**
     * Holds 292 constants sharing the upper half 0x7f09, the largest holder after ArrayIds, from
     * 0x7f09002c to 0x7f090282 in ascending order. A switch over many of these values is legal but
     * large. When a dispatch table is built at run time, keying a map by the full int keeps every
     * value distinct, since all values here are unique and none coincides with a constant from
     * another holder.
     */
    public static final class IdIds {
        /**
         * Worked split: 0x7f09002c & 0xffff is 0x2c, or 44, and 0x7f09002c >>> 16 is 0x7f09. The
         * lowest and highest low halves in this class are 44 and 642 (0x282), so the range covers
         * 642 - 44 + 1 = 599 possible values. Only 292 of them are declared. Roughly half the
         * range has no field, so membership cannot be decided by a range check alone.
         */
        public static final int ID_7F09002C = 0x7f09002c;
        public static final int ID_7F09002D = 0x7f09002d;
        public static final int ID_7F09002E = 0x7f09002e;
        public static final int ID_7F09002F = 0x7f09002f;
        public static final int ID_7F090037 = 0x7f090037;
        public static final int ID_7F090038 = 0x7f090038;
        public static final int ID_7F090039 = 0x7f090039;
        public static final int ID_7F09003A = 0x7f09003a;
        public static final int ID_7F09003B = 0x7f09003b;
        public static final int ID_7F09003E = 0x7f09003e;
        public static final int ID_7F09003F = 0x7f09003f;
        public static final int ID_7F090040 = 0x7f090040;
        public static final int ID_7F090041 = 0x7f090041;
        public static final int ID_7F090042 = 0x7f090042;
        public static final int ID_7F090043 = 0x7f090043;
        public static final int ID_7F090044 = 0x7f090044;
        public static final int ID_7F090045 = 0x7f090045;
        public static final int ID_7F090047 = 0x7f090047;
        public static final int ID_7F090048 = 0x7f090048;
        public static final int ID_7F090049 = 0x7f090049;
        public static final int ID_7F09004A = 0x7f09004a;
        public static final int ID_7F09004C = 0x7f09004c;
        public static final int ID_7F09004D = 0x7f09004d;
        public static final int ID_7F09004E = 0x7f09004e;
        public static final int ID_7F09004F = 0x7f09004f;
        public static final int ID_7F090050 = 0x7f090050;
        public static final int ID_7F090051 = 0x7f090051;
        public static final int ID_7F090052 = 0x7f090052;
        public static final int ID_7F090053 = 0x7f090053;
        public static final int ID_7F090056 = 0x7f090056;
        public static final int ID_7F09005A = 0x7f09005a;
        public static final int ID_7F09005B = 0x7f09005b;
        public static final int ID_7F09005C = 0x7f09005c;
        public static final int ID_7F09005D = 0x7f09005d;
        public static final int ID_7F09005E = 0x7f09005e;
        public static final int ID_7F09005F = 0x7f09005f;
        public static final int ID_7F090060 = 0x7f090060;
        public static final int ID_7F090061 = 0x7f090061;
        public static final int ID_7F090062 = 0x7f090062;
        public static final int ID_7F090063 = 0x7f090063;
        public static final int ID_7F090064 = 0x7f090064;
        public static final int ID_7F090065 = 0x7f090065;
        public static final int ID_7F090066 = 0x7f090066;
        public static final int ID_7F090067 = 0x7f090067;
        public static final int ID_7F090068 = 0x7f090068;
        public static final int ID_7F090069 = 0x7f090069;
        public static final int ID_7F09006A = 0x7f09006a;
        public static final int ID_7F09006B = 0x7f09006b;
        public static final int ID_7F09006C = 0x7f09006c;
        public static final int ID_7F09006D = 0x7f09006d;
        public static final int ID_7F09006E = 0x7f09006e;
        public static final int ID_7F09006F = 0x7f09006f;
        public static final int ID_7F090070 = 0x7f090070;
        public static final int ID_7F090072 = 0x7f090072;
        public static final int ID_7F090073 = 0x7f090073;
        public static final int ID_7F090074 = 0x7f090074;
        public static final int ID_7F090075 = 0x7f090075;
        public static final int ID_7F090076 = 0x7f090076;
        public static final int ID_7F090077 = 0x7f090077;
        public static final int ID_7F090079 = 0x7f090079;
        public static final int ID_7F09007B = 0x7f09007b;
        public static final int ID_7F09007C = 0x7f09007c;
        /**
         * Here the values step from 0x7f09007c to 0x7f090082 and then to 0x7f090088, gaps of six
         * in the low half. A test such as value >= ID_7F09007B && value <= ID_7F090089 would
         * accept 0x7f09007d through 0x7f090081, and none of those are declared. Such bounds show
         * only that a number lies inside the class's range, not that it names one of these
         * constants.
         */
        public static final int ID_7F090082 = 0x7f090082;
        public static final int ID_7F090088 = 0x7f090088;
        public static final int ID_7F090089 = 0x7f090089;
        public static final int ID_7F09008C = 0x7f09008c;
        public static final int ID_7F0900A3 = 0x7f0900a3;
        public static final int ID_7F0900A5 = 0x7f0900a5;
        public static final int ID_7F0900A6 = 0x7f0900a6;
        public static final int ID_7F0900A9 = 0x7f0900a9;
        public static final int ID_7F0900AF = 0x7f0900af;
        public static final int ID_7F0900B0 = 0x7f0900b0;
        public static final int ID_7F0900B1 = 0x7f0900b1;
        public static final int ID_7F0900B2 = 0x7f0900b2;
        public static final int ID_7F0900B3 = 0x7f0900b3;
        public static final int ID_7F0900B4 = 0x7f0900b4;
        public static final int ID_7F0900B5 = 0x7f0900b5;
        public static final int ID_7F0900B6 = 0x7f0900b6;
        public static final int ID_7F0900B7 = 0x7f0900b7;
        public static final int ID_7F0900B8 = 0x7f0900b8;
        public static final int ID_7F0900B9 = 0x7f0900b9;
        public static final int ID_7F0900BA = 0x7f0900ba;
        public static final int ID_7F0900BC = 0x7f0900bc;
        public static final int ID_7F0900BF = 0x7f0900bf;
        public static final int ID_7F0900C0 = 0x7f0900c0;
        public static final int ID_7F0900C4 = 0x7f0900c4;
        public static final int ID_7F0900C5 = 0x7f0900c5;
        public static final int ID_7F0900C6 = 0x7f0900c6;
        public static final int ID_7F0900D1 = 0x7f0900d1;
        public static final int ID_7F0900D4 = 0x7f0900d4;
        public static final int ID_7F0900D9 = 0x7f0900d9;
        public static final int ID_7F0900E5 = 0x7f0900e5;
        public static final int ID_7F0900E7 = 0x7f0900e7;
        public static final int ID_7F0900EB = 0x7f0900eb;
        public static final int ID_7F0900EC = 0x7f0900ec;
        public static final int ID_7F0900F4 = 0x7f0900f4;
        public static final int ID_7F0900F5 = 0x7f0900f5;
        public static final int ID_7F0900F6 = 0x7f0900f6;
        public static final int ID_7F090100 = 0x7f090100;
        public static final int ID_7F090103 = 0x7f090103;
        public static final int ID_7F090104 = 0x7f090104;
        public static final int ID_7F090105 = 0x7f090105;
        public static final int ID_7F090106 = 0x7f090106;
        public static final int ID_7F090107 = 0x7f090107;
        public static final int ID_7F090108 = 0x7f090108;
        public static final int ID_7F09010A = 0x7f09010a;
        public static final int ID_7F09010D = 0x7f09010d;
        public static final int ID_7F090111 = 0x7f090111;
        public static final int ID_7F090116 = 0x7f090116;
        public static final int ID_7F090117 = 0x7f090117;
        public static final int ID_7F090118 = 0x7f090118;
        public static final int ID_7F090119 = 0x7f090119;
        public static final int ID_7F09011C = 0x7f09011c;
        public static final int ID_7F09011D = 0x7f09011d;
        public static final int ID_7F090122 = 0x7f090122;
        public static final int ID_7F090123 = 0x7f090123;
        public static final int ID_7F090124 = 0x7f090124;
        public static final int ID_7F09012C = 0x7f09012c;
        public static final int ID_7F09012D = 0x7f09012d;
        public static final int ID_7F090131 = 0x7f090131;
        public static final int ID_7F090132 = 0x7f090132;
        public static final int ID_7F090133 = 0x7f090133;
        public static final int ID_7F090134 = 0x7f090134;
        public static final int ID_7F090135 = 0x7f090135;
        public static final int ID_7F090136 = 0x7f090136;
        public static final int ID_7F090137 = 0x7f090137;
        public static final int ID_7F090138 = 0x7f090138;
        public static final int ID_7F090139 = 0x7f090139;
        public static final int ID_7F09013A = 0x7f09013a;
        public static final int ID_7F09013B = 0x7f09013b;
        public static final int ID_7F09013C = 0x7f09013c;
        public static final int ID_7F09013D = 0x7f09013d;
        public static final int ID_7F09013E = 0x7f09013e;
        public static final int ID_7F09013F = 0x7f09013f;
        public static final int ID_7F090140 = 0x7f090140;
        public static final int ID_7F090141 = 0x7f090141;
        public static final int ID_7F090142 = 0x7f090142;
        public static final int ID_7F090143 = 0x7f090143;
        public static final int ID_7F090144 = 0x7f090144;
        public static final int ID_7F090145 = 0x7f090145;
        public static final int ID_7F090146 = 0x7f090146;
        public static final int ID_7F090147 = 0x7f090147;
        public static final int ID_7F090148 = 0x7f090148;
        public static final int ID_7F090149 = 0x7f090149;
        public static final int ID_7F09014F = 0x7f09014f;
        public static final int ID_7F090156 = 0x7f090156;
        public static final int ID_7F090170 = 0x7f090170;
        public static final int ID_7F090175 = 0x7f090175;
        public static final int ID_7F090176 = 0x7f090176;
        public static final int ID_7F090177 = 0x7f090177;
        public static final int ID_7F090178 = 0x7f090178;
        public static final int ID_7F090179 = 0x7f090179;
        public static final int ID_7F09017A = 0x7f09017a;
        public static final int ID_7F09017D = 0x7f09017d;
        public static final int ID_7F090187 = 0x7f090187;
        public static final int ID_7F09018D = 0x7f09018d;
        public static final int ID_7F09018E = 0x7f09018e;
        public static final int ID_7F09018F = 0x7f09018f;
        public static final int ID_7F090190 = 0x7f090190;
        public static final int ID_7F090191 = 0x7f090191;
        public static final int ID_7F090193 = 0x7f090193;
        public static final int ID_7F090194 = 0x7f090194;
        public static final int ID_7F090195 = 0x7f090195;
        public static final int ID_7F090198 = 0x7f090198;
        public static final int ID_7F09019A = 0x7f09019a;
        public static final int ID_7F09019B = 0x7f09019b;
        public static final int ID_7F09019C = 0x7f09019c;
        public static final int ID_7F09019E = 0x7f09019e;
        public static final int ID_7F0901A6 = 0x7f0901a6;
        public static final int ID_7F0901A7 = 0x7f0901a7;
        public static final int ID_7F0901AF = 0x7f0901af;
        public static final int ID_7F0901BF = 0x7f0901bf;
        public static final int ID_7F0901CD = 0x7f0901cd;
        public static final int ID_7F0901CE = 0x7f0901ce;
        public static final int ID_7F0901D1 = 0x7f0901d1;
        public static final int ID_7F0901D2 = 0x7f0901d2;
        public static final int ID_7F0901D4 = 0x7f0901d4;
        public static final int ID_7F0901DA = 0x7f0901da;
        public static final int ID_7F0901E0 = 0x7f0901e0;
        public static final int ID_7F0901E3 = 0x7f0901e3;
        public static final int ID_7F0901E4 = 0x7f0901e4;
        public static final int ID_7F0901E5 = 0x7f0901e5;
        public static final int ID_7F0901E6 = 0x7f0901e6;
        public static final int ID_7F0901E7 = 0x7f0901e7;
        public static final int ID_7F0901E8 = 0x7f0901e8;
        public static final int ID_7F0901E9 = 0x7f0901e9;
        public static final int ID_7F0901EA = 0x7f0901ea;
        public static final int ID_7F0901EB = 0x7f0901eb;
        public static final int ID_7F0901EC = 0x7f0901ec;
        public static final int ID_7F0901ED = 0x7f0901ed;
        public static final int ID_7F0901FB = 0x7f0901fb;
        public static final int ID_7F0901FE = 0x7f0901fe;
        public static final int ID_7F0901FF = 0x7f0901ff;
        public static final int ID_7F090205 = 0x7f090205;
        public static final int ID_7F09020C = 0x7f09020c;
        public static final int ID_7F090210 = 0x7f090210;
        public static final int ID_7F090211 = 0x7f090211;
        public static final int ID_7F090213 = 0x7f090213;
        /**
         * The longest run without gaps in this class begins here. Every low value from 0x21b (539)
         * through 0x275 (629) is declared, which is 629 - 539 + 1 = 91 consecutive constants
         * ending at ID_7F090275. Inside the run, ID_7F09021B + k is itself a declared value for k
         * from 0 to 90. The run ends after 0x275, and the next declared value is 0x7f09027a.
         */
        public static final int ID_7F09021B = 0x7f09021b;
        public static final int ID_7F09021C = 0x7f09021c;
        public static final int ID_7F09021D = 0x7f09021d;
        public static final int ID_7F09021E = 0x7f09021e;
        public static final int ID_7F09021F = 0x7f09021f;
        public static final int ID_7F090220 = 0x7f090220;
        public static final int ID_7F090221 = 0x7f090221;
        public static final int ID_7F090222 = 0x7f090222;
        public static final int ID_7F090223 = 0x7f090223;
        public static final int ID_7F090224 = 0x7f090224;
        public static final int ID_7F090225 = 0x7f090225;
        public static final int ID_7F090226 = 0x7f090226;
        public static final int ID_7F090227 = 0x7f090227;
        public static final int ID_7F090228 = 0x7f090228;
        public static final int ID_7F090229 = 0x7f090229;
        public static final int ID_7F09022A = 0x7f09022a;
        public static final int ID_7F09022B = 0x7f09022b;
        public static final int ID_7F09022C = 0x7f09022c;
        public static final int ID_7F09022D = 0x7f09022d;
        public static final int ID_7F09022E = 0x7f09022e;
        public static final int ID_7F09022F = 0x7f09022f;
        public static final int ID_7F090230 = 0x7f090230;
        public static final int ID_7F090231 = 0x7f090231;
        public static final int ID_7F090232 = 0x7f090232;
        public static final int ID_7F090233 = 0x7f090233;
        public static final int ID_7F090234 = 0x7f090234;
        public static final int ID_7F090235 = 0x7f090235;
        public static final int ID_7F090236 = 0x7f090236;
        public static final int ID_7F090237 = 0x7f090237;
        public static final int ID_7F090238 = 0x7f090238;
        public static final int ID_7F090239 = 0x7f090239;
        public static final int ID_7F09023A = 0x7f09023a;
        public static final int ID_7F09023B = 0x7f09023b;
        public static final int ID_7F09023C = 0x7f09023c;
        public static final int ID_7F09023D = 0x7f09023d;
        public static final int ID_7F09023E = 0x7f09023e;
        public static final int ID_7F09023F = 0x7f09023f;
        public static final int ID_7F090240 = 0x7f090240;
        public static final int ID_7F090241 = 0x7f090241;
        public static final int ID_7F090242 = 0x7f090242;
        public static final int ID_7F090243 = 0x7f090243;
        public static final int ID_7F090244 = 0x7f090244;
        public static final int ID_7F090245 = 0x7f090245;
        public static final int ID_7F090246 = 0x7f090246;
        public static final int ID_7F090247 = 0x7f090247;
        public static final int ID_7F090248 = 0x7f090248;
        public static final int ID_7F090249 = 0x7f090249;
        public static final int ID_7F09024A = 0x7f09024a;
        public static final int ID_7F09024B = 0x7f09024b;
        public static final int ID_7F09024C = 0x7f09024c;
        public static final int ID_7F09024D = 0x7f09024d;
        public static final int ID_7F09024E = 0x7f09024e;
        public static final int ID_7F09024F = 0x7f09024f;
        public static final int ID_7F090250 = 0x7f090250;
        public static final int ID_7F090251 = 0x7f090251;
        public static final int ID_7F090252 = 0x7f090252;
        public static final int ID_7F090253 = 0x7f090253;
        public static final int ID_7F090254 = 0x7f090254;
        public static final int ID_7F090255 = 0x7f090255;
        public static final int ID_7F090256 = 0x7f090256;
        public static final int ID_7F090257 = 0x7f090257;
        public static final int ID_7F090258 = 0x7f090258;
        public static final int ID_7F090259 = 0x7f090259;
        public static final int ID_7F09025A = 0x7f09025a;
        public static final int ID_7F09025B = 0x7f09025b;
        public static final int ID_7F09025C = 0x7f09025c;
        public static final int ID_7F09025D = 0x7f09025d;
        public static final int ID_7F09025E = 0x7f09025e;
        public static final int ID_7F09025F = 0x7f09025f;
        public static final int ID_7F090260 = 0x7f090260;
        public static final int ID_7F090261 = 0x7f090261;
        public static final int ID_7F090262 = 0x7f090262;
        public static final int ID_7F090263 = 0x7f090263;
        public static final int ID_7F090264 = 0x7f090264;
        public static final int ID_7F090265 = 0x7f090265;
        public static final int ID_7F090266 = 0x7f090266;
        public static final int ID_7F090267 = 0x7f090267;
        public static final int ID_7F090268 = 0x7f090268;
        public static final int ID_7F090269 = 0x7f090269;
        public static final int ID_7F09026A = 0x7f09026a;
        public static final int ID_7F09026B = 0x7f09026b;
        public static final int ID_7F09026C = 0x7f09026c;
        public static final int ID_7F09026D = 0x7f09026d;
        public static final int ID_7F09026E = 0x7f09026e;
        public static final int ID_7F09026F = 0x7f09026f;
        public static final int ID_7F090270 = 0x7f090270;
        public static final int ID_7F090271 = 0x7f090271;
        public static final int ID_7F090272 = 0x7f090272;
        public static final int ID_7F090273 = 0x7f090273;
        public static final int ID_7F090274 = 0x7f090274;
        public static final int ID_7F090275 = 0x7f090275;
        public static final int ID_7F09027A = 0x7f09027a;
        public static final int ID_7F09027B = 0x7f09027b;
        /**
         * This is the highest value of the class, with low half 0x282, or 642. It is the only
         * declared value above 0x7f09027b, so the class ends with a gap of seven before it.
         * Appending a new constant after this one keeps ascending order. Inserting one elsewhere
         * needs the same prefix and a low half that no field already uses, or the name would
         * collide with an existing field.
         */
        public static final int ID_7F090282 = 0x7f090282;

        private IdIds() {}
    }

    /**
     * Holds a single constant, 0x7f0a0014, whose low half is 0x14, or 20. Because the class has
     * only this field, any code that ranges over LayoutIds constants meets exactly one value. The
     * upper half 0x7f0a sits between IdIds (0x7f09) and DimenIds (0x7f0c), so its value is greater
     * than every IdIds constant and less than every DimenIds constant.
     */
    public static final class LayoutIds {
        /**
         * In decimal this value is 2131361812: 0x7f000000 is 2130706432, 0x0a0000 adds 655360, and
         * 0x14 adds 20. Like every field here it is a compile-time constant, so it may appear in a
         * switch case label or an annotation argument. Any class that uses it holds its own copy
         * of 2131361812 and picks up a changed value only when it is recompiled.
         */
        public static final int ID_7F0A0014 = 0x7f0a0014;

        private LayoutIds() {}
    }

    /**
     * Holds 105 constants sharing the upper half 0x7f0c, with low halves from 0x1c (28) to 0xfa
     * (250). Unlike the holders above, declaration order here is not ascending. The first run
     * climbs from 0x39 to 0x66, and after that two sequences alternate line by line. Code that
     * reads these fields in declaration order, for example through reflection, must sort them
     * before applying any search that assumes ascending values.
     */
    public static final class DimenIds {
        public static final int ID_7F0C0039 = 0x7f0c0039;
        public static final int ID_7F0C003C = 0x7f0c003c;
        public static final int ID_7F0C003D = 0x7f0c003d;
        public static final int ID_7F0C003E = 0x7f0c003e;
        public static final int ID_7F0C003F = 0x7f0c003f;
        public static final int ID_7F0C0040 = 0x7f0c0040;
        public static final int ID_7F0C0041 = 0x7f0c0041;
        public static final int ID_7F0C0042 = 0x7f0c0042;
        public static final int ID_7F0C0043 = 0x7f0c0043;
        public static final int ID_7F0C0046 = 0x7f0c0046;
        public static final int ID_7F0C0056 = 0x7f0c0056;
        public static final int ID_7F0C0057 = 0x7f0c0057;
        public static final int ID_7F0C0058 = 0x7f0c0058;
        public static final int ID_7F0C0059 = 0x7f0c0059;
        public static final int ID_7F0C005A = 0x7f0c005a;
        public static final int ID_7F0C005B = 0x7f0c005b;
        public static final int ID_7F0C005C = 0x7f0c005c;
        public static final int ID_7F0C005D = 0x7f0c005d;
        public static final int ID_7F0C005F = 0x7f0c005f;
        public static final int ID_7F0C0060 = 0x7f0c0060;
        public static final int ID_7F0C0061 = 0x7f0c0061;
        public static final int ID_7F0C0062 = 0x7f0c0062;
        public static final int ID_7F0C0063 = 0x7f0c0063;
        public static final int ID_7F0C0064 = 0x7f0c0064;
        public static final int ID_7F0C0065 = 0x7f0c0065;
        public static final int ID_7F0C0066 = 0x7f0c0066;
        /**
         * The declared order breaks here, where 0x7f0c001c follows 0x7f0c0066. From this field on,
         * lower values 0x1c, 0x1d and onward alternate with higher values 0x67, 0x68 and onward.
         * For example, the three declarations from here read 0x1c, 0x67, 0x1d. Field values are
         * unaffected by this order, but a check that walks the fields and expects each to exceed
         * the previous one would fail at this line.
         */
        public static final int ID_7F0C001C = 0x7f0c001c;
        public static final int ID_7F0C0067 = 0x7f0c0067;
        public static final int ID_7F0C001D = 0x7f0c001d;
        public static final int ID_7F0C0068 = 0x7f0c0068;
        public static final int ID_7F0C001E = 0x7f0c001e;
        public static final int ID_7F0C0069 = 0x7f0c0069;
        public static final int ID_7F0C001F = 0x7f0c001f;
        public static final int ID_7F0C006A = 0x7f0c006a;
        public static final int ID_7F0C0020 = 0x7f0c0020;
        public static final int ID_7F0C006B = 0x7f0c006b;
        public static final int ID_7F0C0021 = 0x7f0c0021;
        public static final int ID_7F0C006C = 0x7f0c006c;
        public static final int ID_7F0C0022 = 0x7f0c0022;
        public static final int ID_7F0C006D = 0x7f0c006d;
        public static final int ID_7F0C0023 = 0x7f0c0023;
        public static final int ID_7F0C006E = 0x7f0c006e;
        public static final int ID_7F0C0024 = 0x7f0c0024;
        public static final int ID_7F0C006F = 0x7f0c006f;
        public static final int ID_7F0C0025 = 0x7f0c0025;
        public static final int ID_7F0C0070 = 0x7f0c0070;
        public static final int ID_7F0C0026 = 0x7f0c0026;
        public static final int ID_7F0C0071 = 0x7f0c0071;
        public static final int ID_7F0C0027 = 0x7f0c0027;
        public static final int ID_7F0C0072 = 0x7f0c0072;
        public static final int ID_7F0C0028 = 0x7f0c0028;
        public static final int ID_7F0C0073 = 0x7f0c0073;
        public static final int ID_7F0C0029 = 0x7f0c0029;
        public static final int ID_7F0C0074 = 0x7f0c0074;
        /**
         * In the lower alternating sequence, 0x7f0c0029 is followed by 0x7f0c002b, and no field
         * here holds 0x7f0c002a. Further on, 0x7f0c0031 is followed by 0x7f0c0034, so 0x32 and
         * 0x33 are also undeclared. These gaps sit inside a range that looks contiguous when
         * scanned by eye, because the alternation with the higher sequence hides them.
         */
        public static final int ID_7F0C002B = 0x7f0c002b;
        public static final int ID_7F0C0075 = 0x7f0c0075;
        public static final int ID_7F0C002C = 0x7f0c002c;
        public static final int ID_7F0C0076 = 0x7f0c0076;
        public static final int ID_7F0C002D = 0x7f0c002d;
        public static final int ID_7F0C0077 = 0x7f0c0077;
        public static final int ID_7F0C002E = 0x7f0c002e;
        public static final int ID_7F0C0079 = 0x7f0c0079;
        public static final int ID_7F0C002F = 0x7f0c002f;
        public static final int ID_7F0C007C = 0x7f0c007c;
        public static final int ID_7F0C0030 = 0x7f0c0030;
        public static final int ID_7F0C007D = 0x7f0c007d;
        public static final int ID_7F0C0031 = 0x7f0c0031;
        public static final int ID_7F0C007E = 0x7f0c007e;
        public static final int ID_7F0C0034 = 0x7f0c0034;
        public static final int ID_7F0C007F = 0x7f0c007f;
        public static final int ID_7F0C0035 = 0x7f0c0035;
        public static final int ID_7F0C0080 = 0x7f0c0080;
        public static final int ID_7F0C0036 = 0x7f0c0036;
        public static final int ID_7F0C0081 = 0x7f0c0081;
        public static final int ID_7F0C0037 = 0x7f0c0037;
        public static final int ID_7F0C0082 = 0x7f0c0082;
        public static final int ID_7F0C0038 = 0x7f0c0038;
        /**
         * The alternation ends with 0x7f0c0038 just above. From this field on the values climb in
         * plain ascending order, 0x83, 0x84, 0x85, up to 0xfa. The lower sequence 0x1c to 0x38 and
         * the first run 0x39 to 0x66 join without a break in value, so only 0x2a, 0x32, 0x33, 0x3a
         * and 0x3b are undeclared between 0x1c and 0x66.
         */
        public static final int ID_7F0C0083 = 0x7f0c0083;
        public static final int ID_7F0C0084 = 0x7f0c0084;
        public static final int ID_7F0C0085 = 0x7f0c0085;
        public static final int ID_7F0C0086 = 0x7f0c0086;
        public static final int ID_7F0C0087 = 0x7f0c0087;
        public static final int ID_7F0C0088 = 0x7f0c0088;
        public static final int ID_7F0C0089 = 0x7f0c0089;
        public static final int ID_7F0C0094 = 0x7f0c0094;
        public static final int ID_7F0C0095 = 0x7f0c0095;
        public static final int ID_7F0C0096 = 0x7f0c0096;
        public static final int ID_7F0C009E = 0x7f0c009e;
        public static final int ID_7F0C009F = 0x7f0c009f;
        public static final int ID_7F0C00BC = 0x7f0c00bc;
        public static final int ID_7F0C00CC = 0x7f0c00cc;
        public static final int ID_7F0C00DD = 0x7f0c00dd;
        public static final int ID_7F0C00DE = 0x7f0c00de;
        public static final int ID_7F0C00DF = 0x7f0c00df;
        public static final int ID_7F0C00E0 = 0x7f0c00e0;
        public static final int ID_7F0C00E4 = 0x7f0c00e4;
        public static final int ID_7F0C00E5 = 0x7f0c00e5;
        public static final int ID_7F0C00E6 = 0x7f0c00e6;
        public static final int ID_7F0C00E7 = 0x7f0c00e7;
        public static final int ID_7F0C00E8 = 0x7f0c00e8;
        public static final int ID_7F0C00E9 = 0x7f0c00e9;
        public static final int ID_7F0C00F7 = 0x7f0c00f7;
        public static final int ID_7F0C00F8 = 0x7f0c00f8;
        public static final int ID_7F0C00F9 = 0x7f0c00f9;
        /**
         * This is the highest dimen value, with low half 0xfa, or 250. It follows 0x7f0c00f9
         * directly, ending a run of four from 0xf7. Across the class, 105 of the 223 possible low
         * values from 28 to 250 are declared. As with every holder, the value does not describe a
         * size by itself. It is only an identifier.
         */
        public static final int ID_7F0C00FA = 0x7f0c00fa;

        private DimenIds() {}
    }

    /**
     * Holds 15 constants sharing the upper half 0x7f0d, with low halves 0 to 16 in ascending
     * order. Two values in that range have no field: 0x7f0d0005 and 0x7f0d000c. Of the 17 possible
     * low values from 0 to 16, 15 are declared, so offset arithmetic from ID_7F0D0000 is accurate
     * only for the offsets 0 to 4.
     */
    public static final class MenuIds {
        public static final int ID_7F0D0000 = 0x7f0d0000;
        public static final int ID_7F0D0001 = 0x7f0d0001;
        public static final int ID_7F0D0002 = 0x7f0d0002;
        public static final int ID_7F0D0003 = 0x7f0d0003;
        public static final int ID_7F0D0004 = 0x7f0d0004;
        /**
         * This value is the first after the gap at 0x7f0d0005, so ID_7F0D0000 + 5 gives an
         * undeclared number, while ID_7F0D0000 + 6 equals this constant. The next gap follows at
         * 0x7f0d000c, between ID_7F0D000B and ID_7F0D000D. Code that needs every menu constant
         * should list the fields by name, not generate them in a loop.
         */
        public static final int ID_7F0D0006 = 0x7f0d0006;
        public static final int ID_7F0D0007 = 0x7f0d0007;
        public static final int ID_7F0D0008 = 0x7f0d0008;
        public static final int ID_7F0D0009 = 0x7f0d0009;
        public static final int ID_7F0D000A = 0x7f0d000a;
        public static final int ID_7F0D000B = 0x7f0d000b;
        public static final int ID_7F0D000D = 0x7f0d000d;
        public static final int ID_7F0D000E = 0x7f0d000e;
        public static final int ID_7F0D000F = 0x7f0d000f;
        public static final int ID_7F0D0010 = 0x7f0d0010;

        private MenuIds() {}
    }

    /**
     * Holds two constants, 0x7f0e0000 and 0x7f0e0001, contiguous with low halves 0 and 1. A low
     * half of 0 does not make a value zero: ID_7F0E0000 is 2131623936, or 0x7f000000 plus 0x0e0000
     * (917504). A test of the form value != 0 therefore accepts both constants here, and it
     * accepts every other constant in the file as well.
     */
    public static final class AnimIds {
        public static final int ID_7F0E0000 = 0x7f0e0000;
        public static final int ID_7F0E0001 = 0x7f0e0001;

        private AnimIds() {}
    }

    /**
     * Holds 435 constants sharing the upper half 0x7f11, the largest holder, with low halves from
     * 0x1b (27) to 0x272 (626). Declaration order is not ascending. The class opens with 0x35
     * through 0x4f, then interleaves two sequences, and only later settles into ascending order.
     * The low half 0x36 has no field, because 0x7f110035 is followed directly by 0x7f110037.
     */
    public static final class ArrayIds {
        public static final int ID_7F110035 = 0x7f110035;
        public static final int ID_7F110037 = 0x7f110037;
        public static final int ID_7F110038 = 0x7f110038;
        public static final int ID_7F110039 = 0x7f110039;
        public static final int ID_7F11003A = 0x7f11003a;
        public static final int ID_7F11003B = 0x7f11003b;
        public static final int ID_7F11003C = 0x7f11003c;
        public static final int ID_7F11003D = 0x7f11003d;
        public static final int ID_7F11003E = 0x7f11003e;
        public static final int ID_7F11003F = 0x7f11003f;
        public static final int ID_7F110040 = 0x7f110040;
        public static final int ID_7F110041 = 0x7f110041;
        public static final int ID_7F110042 = 0x7f110042;
        public static final int ID_7F110043 = 0x7f110043;
        public static final int ID_7F110044 = 0x7f110044;
        public static final int ID_7F110045 = 0x7f110045;
        public static final int ID_7F110046 = 0x7f110046;
        public static final int ID_7F110047 = 0x7f110047;
        public static final int ID_7F110048 = 0x7f110048;
        public static final int ID_7F110049 = 0x7f110049;
        public static final int ID_7F11004A = 0x7f11004a;
        public static final int ID_7F11004B = 0x7f11004b;
        public static final int ID_7F11004C = 0x7f11004c;
        public static final int ID_7F11004D = 0x7f11004d;
        public static final int ID_7F11004E = 0x7f11004e;
        public static final int ID_7F11004F = 0x7f11004f;
        /**
         * The declared order breaks here, where 0x7f11001b follows 0x7f11004f. From this field to
         * 0x7f110034, the 26 lower values 0x1b through 0x34 alternate line by line with higher
         * values starting at 0x50. The higher sequence skips as it goes, for example from 0x54 to
         * 0x61 and from 0x66 to 0x68, while the lower one has no gaps.
         */
        public static final int ID_7F11001B = 0x7f11001b;
        public static final int ID_7F110050 = 0x7f110050;
        public static final int ID_7F11001C = 0x7f11001c;
        public static final int ID_7F110051 = 0x7f110051;
        public static final int ID_7F11001D = 0x7f11001d;
        public static final int ID_7F110052 = 0x7f110052;
        public static final int ID_7F11001E = 0x7f11001e;
        public static final int ID_7F110053 = 0x7f110053;
        public static final int ID_7F11001F = 0x7f11001f;
        public static final int ID_7F110054 = 0x7f110054;
        public static final int ID_7F110020 = 0x7f110020;
        public static final int ID_7F110061 = 0x7f110061;
        public static final int ID_7F110021 = 0x7f110021;
        public static final int ID_7F110062 = 0x7f110062;
        public static final int ID_7F110022 = 0x7f110022;
        public static final int ID_7F110063 = 0x7f110063;
        public static final int ID_7F110023 = 0x7f110023;
        public static final int ID_7F110064 = 0x7f110064;
        public static final int ID_7F110024 = 0x7f110024;
        public static final int ID_7F110065 = 0x7f110065;
        public static final int ID_7F110025 = 0x7f110025;
        public static final int ID_7F110066 = 0x7f110066;
        public static final int ID_7F110026 = 0x7f110026;
        public static final int ID_7F110068 = 0x7f110068;
        public static final int ID_7F110027 = 0x7f110027;
        public static final int ID_7F110069 = 0x7f110069;
        public static final int ID_7F110028 = 0x7f110028;
        public static final int ID_7F11006A = 0x7f11006a;
        public static final int ID_7F110029 = 0x7f110029;
        public static final int ID_7F11006B = 0x7f11006b;
        public static final int ID_7F11002A = 0x7f11002a;
        public static final int ID_7F11006C = 0x7f11006c;
        public static final int ID_7F11002B = 0x7f11002b;
        /**
         * In the higher interleaved sequence, 0x7f11006c is followed by 0x7f110074, a gap of eight
         * in the low half, and 0x7f110066 was followed by 0x7f110068. Meanwhile the lower sequence
         * keeps rising by one each time, 0x2b then 0x2c. Reading only every other line therefore
         * gives two different pictures of the class. Sorting the values first makes its gaps
         * visible.
         */
        public static final int ID_7F110074 = 0x7f110074;
        public static final int ID_7F11002C = 0x7f11002c;
        public static final int ID_7F110075 = 0x7f110075;
        public static final int ID_7F11002D = 0x7f11002d;
        public static final int ID_7F110076 = 0x7f110076;
        public static final int ID_7F11002E = 0x7f11002e;
        public static final int ID_7F110077 = 0x7f110077;
        public static final int ID_7F11002F = 0x7f11002f;
        public static final int ID_7F110078 = 0x7f110078;
        public static final int ID_7F110030 = 0x7f110030;
        public static final int ID_7F110079 = 0x7f110079;
        public static final int ID_7F110031 = 0x7f110031;
        public static final int ID_7F11007A = 0x7f11007a;
        public static final int ID_7F110032 = 0x7f110032;
        public static final int ID_7F11007B = 0x7f11007b;
        public static final int ID_7F110033 = 0x7f110033;
        public static final int ID_7F11007C = 0x7f11007c;
        public static final int ID_7F110034 = 0x7f110034;
        public static final int ID_7F11007D = 0x7f11007d;
        /**
         * Ascending order returns at this field. The lower interleaved sequence ended at
         * 0x7f110034 two lines above, and from 0x7f11007d on every next field is larger than the
         * one before. The sorted order of the whole class therefore starts with the 26 lower
         * values, then 0x35, then 0x37 through 0x7e, though not every value in that span is
         * declared.
         */
        public static final int ID_7F11007E = 0x7f11007e;
        public static final int ID_7F110082 = 0x7f110082;
        public static final int ID_7F110085 = 0x7f110085;
        public static final int ID_7F110086 = 0x7f110086;
        public static final int ID_7F110099 = 0x7f110099;
        public static final int ID_7F11009A = 0x7f11009a;
        public static final int ID_7F11009B = 0x7f11009b;
        public static final int ID_7F11009D = 0x7f11009d;
        public static final int ID_7F11009E = 0x7f11009e;
        public static final int ID_7F1100A0 = 0x7f1100a0;
        public static final int ID_7F1100A1 = 0x7f1100a1;
        public static final int ID_7F1100A2 = 0x7f1100a2;
        public static final int ID_7F1100A3 = 0x7f1100a3;
        public static final int ID_7F1100A4 = 0x7f1100a4;
        public static final int ID_7F1100A5 = 0x7f1100a5;
        public static final int ID_7F1100A6 = 0x7f1100a6;
        public static final int ID_7F1100A7 = 0x7f1100a7;
        public static final int ID_7F1100A8 = 0x7f1100a8;
        public static final int ID_7F1100A9 = 0x7f1100a9;
        public static final int ID_7F1100AA = 0x7f1100aa;
        public static final int ID_7F1100AB = 0x7f1100ab;
        public static final int ID_7F1100AC = 0x7f1100ac;
        public static final int ID_7F1100AD = 0x7f1100ad;
        public static final int ID_7F1100AE = 0x7f1100ae;
        public static final int ID_7F1100AF = 0x7f1100af;
        public static final int ID_7F1100B0 = 0x7f1100b0;
        public static final int ID_7F1100B1 = 0x7f1100b1;
        public static final int ID_7F1100B2 = 0x7f1100b2;
        public static final int ID_7F1100B4 = 0x7f1100b4;
        public static final int ID_7F1100B5 = 0x7f1100b5;
        public static final int ID_7F1100B6 = 0x7f1100b6;
        public static final int ID_7F1100B9 = 0x7f1100b9;
        public static final int ID_7F1100BA = 0x7f1100ba;
        public static final int ID_7F1100BD = 0x7f1100bd;
        public static final int ID_7F1100C1 = 0x7f1100c1;
        public static final int ID_7F1100C2 = 0x7f1100c2;
        public static final int ID_7F1100C3 = 0x7f1100c3;
        public static final int ID_7F1100C4 = 0x7f1100c4;
        public static final int ID_7F1100C5 = 0x7f1100c5;
        public static final int ID_7F1100C6 = 0x7f1100c6;
        public static final int ID_7F1100C7 = 0x7f1100c7;
        public static final int ID_7F1100CE = 0x7f1100ce;
        public static final int ID_7F1100D9 = 0x7f1100d9;
        public static final int ID_7F1100F4 = 0x7f1100f4;
        public static final int ID_7F1100F5 = 0x7f1100f5;
        public static final int ID_7F1100F6 = 0x7f1100f6;
        public static final int ID_7F1100F7 = 0x7f1100f7;
        public static final int ID_7F1100F8 = 0x7f1100f8;
        public static final int ID_7F1100F9 = 0x7f1100f9;
        public static final int ID_7F1100FA = 0x7f1100fa;
        public static final int ID_7F1100FB = 0x7f1100fb;
        public static final int ID_7F1100FC = 0x7f1100fc;
        public static final int ID_7F1100FE = 0x7f1100fe;
        public static final int ID_7F1100FF = 0x7f1100ff;
        public static final int ID_7F110101 = 0x7f110101;
        public static final int ID_7F110102 = 0x7f110102;
        public static final int ID_7F110103 = 0x7f110103;
        public static final int ID_7F110104 = 0x7f110104;
        public static final int ID_7F110105 = 0x7f110105;
        public static final int ID_7F110106 = 0x7f110106;
        public static final int ID_7F110107 = 0x7f110107;
        public static final int ID_7F110108 = 0x7f110108;
        public static final int ID_7F110109 = 0x7f110109;
        public static final int ID_7F11010A = 0x7f11010a;
        public static final int ID_7F11010B = 0x7f11010b;
        public static final int ID_7F11010C = 0x7f11010c;
        public static final int ID_7F11010D = 0x7f11010d;
        public static final int ID_7F11010E = 0x7f11010e;
        public static final int ID_7F11010F = 0x7f11010f;
        public static final int ID_7F110110 = 0x7f110110;
        public static final int ID_7F110111 = 0x7f110111;
        public static final int ID_7F110112 = 0x7f110112;
        public static final int ID_7F110113 = 0x7f110113;
        public static final int ID_7F110114 = 0x7f110114;
        public static final int ID_7F110115 = 0x7f110115;
        public static final int ID_7F110116 = 0x7f110116;
        public static final int ID_7F110117 = 0x7f110117;
        public static final int ID_7F110118 = 0x7f110118;
        public static final int ID_7F110119 = 0x7f110119;
        public static final int ID_7F11011A = 0x7f11011a;
        public static final int ID_7F11011B = 0x7f11011b;
        public static final int ID_7F11011C = 0x7f11011c;
        public static final int ID_7F11011D = 0x7f11011d;
        public static final int ID_7F11011E = 0x7f11011e;
        public static final int ID_7F11011F = 0x7f11011f;
        public static final int ID_7F110120 = 0x7f110120;
        public static final int ID_7F110121 = 0x7f110121;
        public static final int ID_7F110122 = 0x7f110122;
        public static final int ID_7F110123 = 0x7f110123;
        public static final int ID_7F110124 = 0x7f110124;
        public static final int ID_7F110125 = 0x7f110125;
        public static final int ID_7F110126 = 0x7f110126;
        public static final int ID_7F110127 = 0x7f110127;
        public static final int ID_7F110128 = 0x7f110128;
        public static final int ID_7F110129 = 0x7f110129;
        public static final int ID_7F11012A = 0x7f11012a;
        public static final int ID_7F11012B = 0x7f11012b;
        public static final int ID_7F11012C = 0x7f11012c;
        public static final int ID_7F11012D = 0x7f11012d;
        /**
         * The values jump here from 0x7f11012d to 0x7f110150, a gap of 35 in the low half (0x12d
         * is 301 and 0x150 is 336). Long unbroken runs surround such jumps; the one just before
         * runs from 0x7f110101 to 0x7f11012d, which is 45 consecutive values. That makes it easy
         * to overlook gaps when scanning this class.
         */
        public static final int ID_7F110150 = 0x7f110150;
        public static final int ID_7F110151 = 0x7f110151;
        public static final int ID_7F110155 = 0x7f110155;
        public static final int ID_7F110156 = 0x7f110156;
        public static final int ID_7F110157 = 0x7f110157;
        public static final int ID_7F110158 = 0x7f110158;
        public static final int ID_7F110159 = 0x7f110159;
        public static final int ID_7F11015A = 0x7f11015a;
        public static final int ID_7F11015B = 0x7f11015b;
        public static final int ID_7F11015C = 0x7f11015c;
        public static final int ID_7F11015D = 0x7f11015d;
        public static final int ID_7F11015E = 0x7f11015e;
        public static final int ID_7F11015F = 0x7f11015f;
        public static final int ID_7F110160 = 0x7f110160;
        public static final int ID_7F110162 = 0x7f110162;
        public static final int ID_7F110166 = 0x7f110166;
        public static final int ID_7F110167 = 0x7f110167;
        public static final int ID_7F11016F = 0x7f11016f;
        public static final int ID_7F110170 = 0x7f110170;
        public static final int ID_7F110171 = 0x7f110171;
        public static final int ID_7F110172 = 0x7f110172;
        public static final int ID_7F110173 = 0x7f110173;
        public static final int ID_7F110174 = 0x7f110174;
        public static final int ID_7F11017A = 0x7f11017a;
        public static final int ID_7F11017B = 0x7f11017b;
        public static final int ID_7F11017C = 0x7f11017c;
        public static final int ID_7F11017D = 0x7f11017d;
        public static final int ID_7F11017E = 0x7f11017e;
        public static final int ID_7F11017F = 0x7f11017f;
        public static final int ID_7F110180 = 0x7f110180;
        public static final int ID_7F110181 = 0x7f110181;
        public static final int ID_7F110182 = 0x7f110182;
        public static final int ID_7F110183 = 0x7f110183;
        public static final int ID_7F110184 = 0x7f110184;
        public static final int ID_7F110185 = 0x7f110185;
        public static final int ID_7F110186 = 0x7f110186;
        public static final int ID_7F110187 = 0x7f110187;
        public static final int ID_7F110188 = 0x7f110188;
        public static final int ID_7F110189 = 0x7f110189;
        public static final int ID_7F11018A = 0x7f11018a;
        public static final int ID_7F11018B = 0x7f11018b;
        public static final int ID_7F11018C = 0x7f11018c;
        public static final int ID_7F11018D = 0x7f11018d;
        public static final int ID_7F11018E = 0x7f11018e;
        public static final int ID_7F11018F = 0x7f11018f;
        public static final int ID_7F110190 = 0x7f110190;
        public static final int ID_7F110191 = 0x7f110191;
        public static final int ID_7F110192 = 0x7f110192;
        public static final int ID_7F110193 = 0x7f110193;
        public static final int ID_7F110194 = 0x7f110194;
        public static final int ID_7F110195 = 0x7f110195;
        public static final int ID_7F110196 = 0x7f110196;
        public static final int ID_7F110197 = 0x7f110197;
        public static final int ID_7F110198 = 0x7f110198;
        public static final int ID_7F110199 = 0x7f110199;
        public static final int ID_7F11019A = 0x7f11019a;
        public static final int ID_7F11019B = 0x7f11019b;
        public static final int ID_7F11019C = 0x7f11019c;
        public static final int ID_7F11019D = 0x7f11019d;
        public static final int ID_7F11019E = 0x7f11019e;
        public static final int ID_7F11019F = 0x7f11019f;
        public static final int ID_7F1101A0 = 0x7f1101a0;
        public static final int ID_7F1101A1 = 0x7f1101a1;
        public static final int ID_7F1101A2 = 0x7f1101a2;
        public static final int ID_7F1101A3 = 0x7f1101a3;
        public static final int ID_7F1101A4 = 0x7f1101a4;
        public static final int ID_7F1101A5 = 0x7f1101a5;
        public static final int ID_7F1101A6 = 0x7f1101a6;
        public static final int ID_7F1101A7 = 0x7f1101a7;
        public static final int ID_7F1101A8 = 0x7f1101a8;
        public static final int ID_7F1101A9 = 0x7f1101a9;
        public static final int ID_7F1101AA = 0x7f1101aa;
        public static final int ID_7F1101AB = 0x7f1101ab;
        public static final int ID_7F1101AC = 0x7f1101ac;
        public static final int ID_7F1101AD = 0x7f1101ad;
        public static final int ID_7F1101AE = 0x7f1101ae;
        public static final int ID_7F1101AF = 0x7f1101af;
        public static final int ID_7F1101B0 = 0x7f1101b0;
        public static final int ID_7F1101B1 = 0x7f1101b1;
        public static final int ID_7F1101B2 = 0x7f1101b2;
        public static final int ID_7F1101B3 = 0x7f1101b3;
        public static final int ID_7F1101B4 = 0x7f1101b4;
        public static final int ID_7F1101B5 = 0x7f1101b5;
        public static final int ID_7F1101B6 = 0x7f1101b6;
        public static final int ID_7F1101B7 = 0x7f1101b7;
        public static final int ID_7F1101B8 = 0x7f1101b8;
        public static final int ID_7F1101B9 = 0x7f1101b9;
        public static final int ID_7F1101BA = 0x7f1101ba;
        public static final int ID_7F1101BB = 0x7f1101bb;
        public static final int ID_7F1101BC = 0x7f1101bc;
        public static final int ID_7F1101BD = 0x7f1101bd;
        public static final int ID_7F1101BE = 0x7f1101be;
        public static final int ID_7F1101BF = 0x7f1101bf;
        public static final int ID_7F1101C0 = 0x7f1101c0;
        public static final int ID_7F1101C1 = 0x7f1101c1;
        public static final int ID_7F1101C2 = 0x7f1101c2;
        public static final int ID_7F1101C3 = 0x7f1101c3;
        public static final int ID_7F1101C4 = 0x7f1101c4;
        public static final int ID_7F1101C5 = 0x7f1101c5;
        public static final int ID_7F1101C6 = 0x7f1101c6;
        public static final int ID_7F1101C7 = 0x7f1101c7;
        public static final int ID_7F1101C8 = 0x7f1101c8;
        public static final int ID_7F1101C9 = 0x7f1101c9;
        public static final int ID_7F1101CA = 0x7f1101ca;
        public static final int ID_7F1101CB = 0x7f1101cb;
        public static final int ID_7F1101CC = 0x7f1101cc;
        public static final int ID_7F1101CD = 0x7f1101cd;
        public static final int ID_7F1101CE = 0x7f1101ce;
        public static final int ID_7F1101CF = 0x7f1101cf;
        public static final int ID_7F1101D0 = 0x7f1101d0;
        public static final int ID_7F1101D1 = 0x7f1101d1;
        public static final int ID_7F1101D2 = 0x7f1101d2;
        public static final int ID_7F1101D3 = 0x7f1101d3;
        public static final int ID_7F1101D4 = 0x7f1101d4;
        public static final int ID_7F1101D5 = 0x7f1101d5;
        public static final int ID_7F1101D6 = 0x7f1101d6;
        public static final int ID_7F1101D7 = 0x7f1101d7;
        public static final int ID_7F1101D8 = 0x7f1101d8;
        public static final int ID_7F1101D9 = 0x7f1101d9;
        public static final int ID_7F1101DA = 0x7f1101da;
        public static final int ID_7F1101DB = 0x7f1101db;
        public static final int ID_7F1101DC = 0x7f1101dc;
        public static final int ID_7F1101DD = 0x7f1101dd;
        public static final int ID_7F1101DE = 0x7f1101de;
        public static final int ID_7F1101DF = 0x7f1101df;
        public static final int ID_7F1101E0 = 0x7f1101e0;
        public static final int ID_7F1101E1 = 0x7f1101e1;
        public static final int ID_7F1101E2 = 0x7f1101e2;
        public static final int ID_7F1101E3 = 0x7f1101e3;
        public static final int ID_7F1101E4 = 0x7f1101e4;
        public static final int ID_7F1101E5 = 0x7f1101e5;
        public static final int ID_7F1101E6 = 0x7f1101e6;
        public static final int ID_7F1101E7 = 0x7f1101e7;
        public static final int ID_7F1101E8 = 0x7f1101e8;
        public static final int ID_7F1101E9 = 0x7f1101e9;
        public static final int ID_7F1101EA = 0x7f1101ea;
        public static final int ID_7F1101EB = 0x7f1101eb;
        public static final int ID_7F1101EC = 0x7f1101ec;
        public static final int ID_7F1101ED = 0x7f1101ed;
        public static final int ID_7F1101EE = 0x7f1101ee;
        public static final int ID_7F1101EF = 0x7f1101ef;
        public static final int ID_7F1101F0 = 0x7f1101f0;
        public static final int ID_7F1101F1 = 0x7f1101f1;
        public static final int ID_7F1101F2 = 0x7f1101f2;
        public static final int ID_7F1101F3 = 0x7f1101f3;
        public static final int ID_7F1101F4 = 0x7f1101f4;
        public static final int ID_7F1101F5 = 0x7f1101f5;
        public static final int ID_7F1101F6 = 0x7f1101f6;
        public static final int ID_7F1101F7 = 0x7f1101f7;
        public static final int ID_7F1101F8 = 0x7f1101f8;
        public static final int ID_7F1101F9 = 0x7f1101f9;
        public static final int ID_7F1101FA = 0x7f1101fa;
        public static final int ID_7F1101FB = 0x7f1101fb;
        public static final int ID_7F1101FC = 0x7f1101fc;
        public static final int ID_7F1101FD = 0x7f1101fd;
        public static final int ID_7F1101FE = 0x7f1101fe;
        public static final int ID_7F1101FF = 0x7f1101ff;
        public static final int ID_7F110200 = 0x7f110200;
        public static final int ID_7F110201 = 0x7f110201;
        public static final int ID_7F110202 = 0x7f110202;
        public static final int ID_7F110203 = 0x7f110203;
        public static final int ID_7F110205 = 0x7f110205;
        public static final int ID_7F110206 = 0x7f110206;
        public static final int ID_7F110207 = 0x7f110207;
        public static final int ID_7F110208 = 0x7f110208;
        public static final int ID_7F110209 = 0x7f110209;
        public static final int ID_7F11020A = 0x7f11020a;
        public static final int ID_7F11020B = 0x7f11020b;
        public static final int ID_7F11020C = 0x7f11020c;
        public static final int ID_7F11020D = 0x7f11020d;
        public static final int ID_7F11020E = 0x7f11020e;
        public static final int ID_7F11020F = 0x7f11020f;
        public static final int ID_7F110210 = 0x7f110210;
        public static final int ID_7F110211 = 0x7f110211;
        public static final int ID_7F110212 = 0x7f110212;
        public static final int ID_7F110213 = 0x7f110213;
        public static final int ID_7F110214 = 0x7f110214;
        public static final int ID_7F110215 = 0x7f110215;
        public static final int ID_7F110216 = 0x7f110216;
        public static final int ID_7F110217 = 0x7f110217;
        public static final int ID_7F110218 = 0x7f110218;
        public static final int ID_7F110219 = 0x7f110219;
        public static final int ID_7F11021A = 0x7f11021a;
        public static final int ID_7F11021B = 0x7f11021b;
        public static final int ID_7F11021C = 0x7f11021c;
        public static final int ID_7F11021D = 0x7f11021d;
        public static final int ID_7F11021E = 0x7f11021e;
        public static final int ID_7F11021F = 0x7f11021f;
        public static final int ID_7F110220 = 0x7f110220;
        public static final int ID_7F110221 = 0x7f110221;
        public static final int ID_7F110229 = 0x7f110229;
        public static final int ID_7F11022A = 0x7f11022a;
        public static final int ID_7F11022B = 0x7f11022b;
        public static final int ID_7F11022C = 0x7f11022c;
        public static final int ID_7F11022E = 0x7f11022e;
        public static final int ID_7F11022F = 0x7f11022f;
        public static final int ID_7F110230 = 0x7f110230;
        public static final int ID_7F110231 = 0x7f110231;
        public static final int ID_7F110232 = 0x7f110232;
        public static final int ID_7F110233 = 0x7f110233;
        public static final int ID_7F110234 = 0x7f110234;
        public static final int ID_7F110235 = 0x7f110235;
        public static final int ID_7F110236 = 0x7f110236;
        public static final int ID_7F110237 = 0x7f110237;
        public static final int ID_7F110238 = 0x7f110238;
        public static final int ID_7F110239 = 0x7f110239;
        public static final int ID_7F11023A = 0x7f11023a;
        public static final int ID_7F11023B = 0x7f11023b;
        public static final int ID_7F11023C = 0x7f11023c;
        public static final int ID_7F11023D = 0x7f11023d;
        public static final int ID_7F11023E = 0x7f11023e;
        public static final int ID_7F110240 = 0x7f110240;
        public static final int ID_7F110241 = 0x7f110241;
        public static final int ID_7F110242 = 0x7f110242;
        public static final int ID_7F110243 = 0x7f110243;
        public static final int ID_7F110244 = 0x7f110244;
        public static final int ID_7F110246 = 0x7f110246;
        public static final int ID_7F110247 = 0x7f110247;
        public static final int ID_7F110248 = 0x7f110248;
        public static final int ID_7F110249 = 0x7f110249;
        public static final int ID_7F11024A = 0x7f11024a;
        public static final int ID_7F11024B = 0x7f11024b;
        public static final int ID_7F11024C = 0x7f11024c;
        public static final int ID_7F11024D = 0x7f11024d;
        public static final int ID_7F11024E = 0x7f11024e;
        public static final int ID_7F11024F = 0x7f11024f;
        public static final int ID_7F110250 = 0x7f110250;
        public static final int ID_7F110251 = 0x7f110251;
        public static final int ID_7F110252 = 0x7f110252;
        public static final int ID_7F110253 = 0x7f110253;
        public static final int ID_7F110254 = 0x7f110254;
        public static final int ID_7F110255 = 0x7f110255;
        public static final int ID_7F110256 = 0x7f110256;
        public static final int ID_7F110257 = 0x7f110257;
        public static final int ID_7F110258 = 0x7f110258;
        public static final int ID_7F110259 = 0x7f110259;
        public static final int ID_7F11025A = 0x7f11025a;
        public static final int ID_7F11025B = 0x7f11025b;
        public static final int ID_7F11025C = 0x7f11025c;
        public static final int ID_7F11025D = 0x7f11025d;
        public static final int ID_7F11025E = 0x7f11025e;
        public static final int ID_7F11025F = 0x7f11025f;
        public static final int ID_7F110260 = 0x7f110260;
        public static final int ID_7F110261 = 0x7f110261;
        public static final int ID_7F110262 = 0x7f110262;
        public static final int ID_7F110263 = 0x7f110263;
        public static final int ID_7F110264 = 0x7f110264;
        public static final int ID_7F110267 = 0x7f110267;
        public static final int ID_7F110268 = 0x7f110268;
        public static final int ID_7F11026A = 0x7f11026a;
        public static final int ID_7F11026B = 0x7f11026b;
        public static final int ID_7F11026C = 0x7f11026c;
        public static final int ID_7F11026D = 0x7f11026d;
        public static final int ID_7F11026E = 0x7f11026e;
        public static final int ID_7F11026F = 0x7f11026f;
        public static final int ID_7F110270 = 0x7f110270;
        public static final int ID_7F110271 = 0x7f110271;
        /**
         * This is the highest array value, with low half 0x272, or 626. From 27 to 626 there are
         * 600 possible low values, of which 435 are declared. Among the last few, 0x7f110265 and
         * 0x7f110266 have no field, and neither does 0x7f110269. New constants belong after this
         * one, or in an undeclared slot, and must keep the 0x7f11 prefix.
         */
        public static final int ID_7F110272 = 0x7f110272;

        private ArrayIds() {}
    }

    /**
     * Holds 14 constants sharing the upper half 0x7f12, with low halves from 2 to 0x2ed (749).
     * Most of the range is empty. After 0x7f12000f the values jump to 0x7f1200e1, 0x7f1201b9,
     * 0x7f1202d1 and 0x7f1202ed. Declaration order is not ascending either, so search structures
     * that depend on order have to sort these values first.
     */
    public static final class StyleIds {
        public static final int ID_7F120002 = 0x7f120002;
        public static final int ID_7F120008 = 0x7f120008;
        /**
         * Out of ascending order, 0x7f12000c through 0x7f12000f come before 0x7f120009 through
         * 0x7f12000b. Sorted, the values from 0x08 to 0x0f form one unbroken run of eight,
         * preceded by 0x02 with nothing from 0x03 to 0x07. The declaration order has no effect on
         * any value. It matters only to code that walks the fields in the order they are declared.
         */
        public static final int ID_7F12000C = 0x7f12000c;
        public static final int ID_7F12000D = 0x7f12000d;
        public static final int ID_7F12000E = 0x7f12000e;
        public static final int ID_7F12000F = 0x7f12000f;
        public static final int ID_7F120009 = 0x7f120009;
        public static final int ID_7F12000A = 0x7f12000a;
        public static final int ID_7F12000B = 0x7f12000b;
        public static final int ID_7F1200E1 = 0x7f1200e1;
        public static final int ID_7F1200E2 = 0x7f1200e2;
        public static final int ID_7F1201B9 = 0x7f1201b9;
        public static final int ID_7F1202D1 = 0x7f1202d1;
        /**
         * This is the highest style value, with low half 0x2ed. It is 747 above the lowest,
         * 0x7f120002 (0x2ed - 0x002 = 0x2eb = 747), yet the class has only 14 fields. Representing
         * this class with an array indexed by low half would leave all but 14 of the 748 slots
         * empty. A map or a switch keyed by the full value fits it better.
         */
        public static final int ID_7F1202ED = 0x7f1202ed;

        private StyleIds() {}
    }

    /**
     * Holds five constants sharing the upper half 0x7f14, with low halves 0, 1, 4, 5 and 6.
     * Despite the class name, each field is an int identifier, not a boolean, and none of them
     * equals 0 or 1. A condition that needs a true or false value cannot use these ints directly
     * and must compare them against something explicitly.
     */
    public static final class BoolIds {
        public static final int ID_7F140000 = 0x7f140000;
        public static final int ID_7F140001 = 0x7f140001;
        /**
         * The bool values skip from 0x7f140001 to 0x7f140004, so 0x7f140002 and 0x7f140003 have no
         * field. This constant begins a contiguous run of three, ending at 0x7f140006. With the
         * prefix 0x7f14, the highest of the holders, these are the five largest values in the
         * file, so any range check that covers all of them must reach at least 0x7f140006.
         */
        public static final int ID_7F140004 = 0x7f140004;
        public static final int ID_7F140005 = 0x7f140005;
        public static final int ID_7F140006 = 0x7f140006;

        private BoolIds() {}
    }
}
