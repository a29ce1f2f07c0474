/*
 * Holds fixed tables of integer IDs in numbered int arrays, plus int constants that each give one
 * position inside one of those arrays. Every constant's value is a valid position in the array
 * whose group number its name carries: attrIdsGroup26Index41 = 41 is the last slot of the 42-entry
 * attrIdsGroup26. There are no methods, so the only shared state is the static arrays, which are
 * built once when the class initializes. Each position is a bare number, so inserting or removing
 * an array element shifts every later entry and silently changes what each constant pointing past
 * it selects.
 */
package app.resources;

/**
 * Attribute resource ID arrays, and the position of each attribute within its array.
 */
public final class ResourceIds {

    // Positions of attributes within the attribute arrays below:
    public static final int attrIdsGroup26Index16 = 16;
    /**
     * Constants from different groups are interleaved rather than kept together by array. Each is
     * a constant variable with a literal initializer, so its declaration order has no effect and
     * entries can be moved freely. The compiler copies these values into every class that reads
     * them, so a changed value takes effect there only after that class is recompiled.
     * attrIdsGroup72Index4 = 4 picks the fifth slot of attrIdsGroup72, which holds 2130968748.
     */
    public static final int attrIdsGroup72Index4 = 4;
    /**
     * attrIdsGroup91Index13 selects 2130969102 from the 23-entry attrIdsGroup91. The group 91
     * constants run without a gap from Index0 to Index20, so slots 21 and 22 have no named
     * position.
     */
    public static final int attrIdsGroup91Index13 = 13;
    /**
     * Group 120 has the most position constants: 63 names covering 0 through 64 of its 65 slots,
     * with no constant for 55 or 56. Index32 reads 2130968969.
     */
    public static final int attrIdsGroup120Index32 = 32;
    public static final int attrIdsGroup26Index17 = 17;
    public static final int attrIdsGroup72Index5 = 5;
    public static final int attrIdsGroup91Index14 = 14;
    public static final int attrIdsGroup120Index33 = 33;
    public static final int attrIdsGroup26Index18 = 18;
    /**
     * attrIdsGroup67 has exactly one entry, so 0 is its only valid position. Any other index on
     * that array throws ArrayIndexOutOfBoundsException.
     */
    public static final int attrIdsGroup67Index0 = 0;
    public static final int attrIdsGroup72Index6 = 6;
    public static final int attrIdsGroup91Index15 = 15;
    public static final int attrIdsGroup120Index34 = 34;
    public static final int attrIdsGroup26Index19 = 19;
    public static final int attrIdsGroup72Index10 = 10;
    public static final int attrIdsGroup91Index16 = 16;
    public static final int attrIdsGroup120Index35 = 35;
    /**
     * Group 20's constants start at 1, not 0. Slot 0 of attrIdsGroup20 (16843065) has no name,
     * while Index1 through Index8 cover the other eight of its nine slots. Index1 reads 2130969047
     * and Index8 reads the last entry, 2130969622.
     */
    public static final int attrIdsGroup20Index1 = 1;
    public static final int attrIdsGroup26Index20 = 20;
    /**
     * The group 68 constants cover 0 to 16 and then jump to 19 and 20. The array has 21 entries,
     * so Index20 is its last slot (2130969479), Index19 reads 2130969478, and slots 17 and 18 go
     * unnamed.
     */
    public static final int attrIdsGroup68Index0 = 0;
    public static final int attrIdsGroup72Index11 = 11;
    public static final int attrIdsGroup91Index17 = 17;
    /**
     * The group 118 constants run from 0 to 10 and then include only 12 and 14, leaving 11, 13 and
     * 15 without a name. In the 16-entry array, Index12 reads 2130969020 and Index14 reads
     * 2130969527.
     */
    public static final int attrIdsGroup118Index0 = 0;
    public static final int attrIdsGroup120Index36 = 36;
    public static final int attrIdsGroup20Index2 = 2;
    public static final int attrIdsGroup26Index21 = 21;
    public static final int attrIdsGroup68Index1 = 1;
    public static final int attrIdsGroup91Index18 = 18;
    public static final int attrIdsGroup118Index1 = 1;
    public static final int attrIdsGroup120Index37 = 37;
    public static final int attrIdsGroup20Index3 = 3;
    public static final int attrIdsGroup26Index22 = 22;
    /**
     * Two-entry arrays such as attrIdsGroup44 have constants for both of their slots, 0 and 1.
     */
    public static final int attrIdsGroup44Index0 = 0;
    public static final int attrIdsGroup68Index2 = 2;
    /**
     * attrIdsGroup73 and attrIdsGroup74 hold the same two values in the same order, and each group
     * has its own Index0 and Index1. Because the arrays are separate objects, a change to an
     * element of one is not seen through the other.
     */
    public static final int attrIdsGroup73Index0 = 0;
    public static final int attrIdsGroup91Index19 = 19;
    public static final int attrIdsGroup118Index2 = 2;
    public static final int attrIdsGroup120Index38 = 38;
    public static final int attrIdsGroup20Index4 = 4;
    public static final int attrIdsGroup26Index23 = 23;
    public static final int attrIdsGroup44Index1 = 1;
    public static final int attrIdsGroup68Index3 = 3;
    public static final int attrIdsGroup73Index1 = 1;
    public static final int attrIdsGroup91Index20 = 20;
    public static final int attrIdsGroup118Index3 = 3;
    public static final int attrIdsGroup120Index39 = 39;
    public static final int attrIdsGroup20Index5 = 5;
    public static final int attrIdsGroup26Index24 = 24;
    public static final int attrIdsGroup68Index4 = 4;
    public static final int attrIdsGroup118Index4 = 4;
    public static final int attrIdsGroup120Index40 = 40;
    public static final int attrIdsGroup20Index6 = 6;
    public static final int attrIdsGroup26Index25 = 25;
    /**
     * Group 45 has 17 entries. Its constants cover 0 to 12 and then 15 and 16, so Index15 reads
     * 2130969437 and Index16 reads the last slot, 2130969645.
     */
    public static final int attrIdsGroup45Index0 = 0;
    public static final int attrIdsGroup68Index5 = 5;
    public static final int attrIdsGroup74Index0 = 0;
    public static final int attrIdsGroup118Index5 = 5;
    public static final int attrIdsGroup120Index41 = 41;
    public static final int attrIdsGroup20Index7 = 7;
    public static final int attrIdsGroup26Index26 = 26;
    public static final int attrIdsGroup45Index1 = 1;
    public static final int attrIdsGroup68Index6 = 6;
    public static final int attrIdsGroup74Index1 = 1;
    public static final int attrIdsGroup118Index6 = 6;
    public static final int attrIdsGroup120Index42 = 42;
    public static final int attrIdsGroup20Index8 = 8;
    public static final int attrIdsGroup26Index27 = 27;
    public static final int attrIdsGroup45Index2 = 2;
    public static final int attrIdsGroup68Index7 = 7;
    public static final int attrIdsGroup118Index7 = 7;
    public static final int attrIdsGroup120Index43 = 43;
    public static final int attrIdsGroup26Index28 = 28;
    public static final int attrIdsGroup45Index3 = 3;
    public static final int attrIdsGroup68Index8 = 8;
    public static final int attrIdsGroup75Index0 = 0;
    public static final int attrIdsGroup118Index8 = 8;
    public static final int attrIdsGroup120Index44 = 44;
    public static final int attrIdsGroup26Index29 = 29;
    public static final int attrIdsGroup45Index4 = 4;
    public static final int attrIdsGroup68Index9 = 9;
    public static final int attrIdsGroup75Index1 = 1;
    public static final int attrIdsGroup118Index9 = 9;
    public static final int attrIdsGroup120Index45 = 45;
    public static final int attrIdsGroup26Index30 = 30;
    public static final int attrIdsGroup45Index5 = 5;
    public static final int attrIdsGroup68Index10 = 10;
    /**
     * attrIdsGroup97 holds the single value 2130969253, so Index0 is its whole range. The same ID
     * sits at slot 1 of attrIdsGroup30.
     */
    public static final int attrIdsGroup97Index0 = 0;
    public static final int attrIdsGroup118Index10 = 10;
    public static final int attrIdsGroup120Index46 = 46;
    /**
     * The group 23 constants run from Index0 to Index16 with no gap, one short of the array's 18
     * entries. Slot 17 (2130969428) is therefore the only one without a name, and Index16 reads
     * 2130969425.
     */
    public static final int attrIdsGroup23Index0 = 0;
    public static final int attrIdsGroup26Index31 = 31;
    public static final int attrIdsGroup45Index6 = 6;
    public static final int attrIdsGroup68Index11 = 11;
    public static final int attrIdsGroup76Index0 = 0;
    public static final int attrIdsGroup118Index12 = 12;
    public static final int attrIdsGroup120Index47 = 47;
    public static final int attrIdsGroup23Index1 = 1;
    public static final int attrIdsGroup26Index32 = 32;
    public static final int attrIdsGroup45Index7 = 7;
    public static final int attrIdsGroup68Index12 = 12;
    public static final int attrIdsGroup76Index1 = 1;
    public static final int attrIdsGroup118Index14 = 14;
    public static final int attrIdsGroup120Index48 = 48;
    public static final int attrIdsGroup23Index2 = 2;
    public static final int attrIdsGroup26Index33 = 33;
    public static final int attrIdsGroup45Index8 = 8;
    public static final int attrIdsGroup68Index13 = 13;
    public static final int attrIdsGroup76Index2 = 2;
    public static final int attrIdsGroup120Index49 = 49;
    public static final int attrIdsGroup23Index3 = 3;
    public static final int attrIdsGroup26Index34 = 34;
    public static final int attrIdsGroup45Index9 = 9;
    public static final int attrIdsGroup68Index14 = 14;
    public static final int attrIdsGroup119Index0 = 0;
    public static final int attrIdsGroup120Index50 = 50;
    public static final int attrIdsGroup23Index4 = 4;
    public static final int attrIdsGroup26Index35 = 35;
    public static final int attrIdsGroup45Index10 = 10;
    public static final int attrIdsGroup68Index15 = 15;
    public static final int attrIdsGroup77Index0 = 0;
    public static final int attrIdsGroup101Index0 = 0;
    public static final int attrIdsGroup120Index51 = 51;
    public static final int attrIdsGroup23Index5 = 5;
    public static final int attrIdsGroup26Index36 = 36;
    public static final int attrIdsGroup45Index11 = 11;
    public static final int attrIdsGroup68Index16 = 16;
    public static final int attrIdsGroup77Index1 = 1;
    /**
     * Index0 of group 120 reads 16842766. Every array here lists its values in ascending order, so
     * this is the smallest ID in attrIdsGroup120.
     */
    public static final int attrIdsGroup120Index0 = 0;
    public static final int attrIdsGroup120Index52 = 52;
    public static final int attrIdsGroup23Index6 = 6;
    public static final int attrIdsGroup26Index37 = 37;
    public static final int attrIdsGroup45Index12 = 12;
    public static final int attrIdsGroup68Index19 = 19;
    public static final int attrIdsGroup77Index2 = 2;
    public static final int attrIdsGroup102Index0 = 0;
    public static final int attrIdsGroup120Index1 = 1;
    public static final int attrIdsGroup120Index53 = 53;
    public static final int attrIdsGroup23Index7 = 7;
    public static final int attrIdsGroup26Index39 = 39;
    public static final int attrIdsGroup45Index15 = 15;
    public static final int attrIdsGroup68Index20 = 20;
    public static final int attrIdsGroup120Index2 = 2;
    public static final int attrIdsGroup120Index54 = 54;
    public static final int attrIdsGroup23Index8 = 8;
    public static final int attrIdsGroup26Index40 = 40;
    public static final int attrIdsGroup45Index16 = 16;
    public static final int attrIdsGroup120Index3 = 3;
    public static final int attrIdsGroup120Index57 = 57;
    public static final int attrIdsGroup23Index9 = 9;
    public static final int attrIdsGroup26Index41 = 41;
    /**
     * All three slots of attrIdsGroup69 are named, 0 to 2, and Index2 reads 2130969444.
     */
    public static final int attrIdsGroup69Index0 = 0;
    public static final int attrIdsGroup79Index0 = 0;
    /**
     * All ten entries of attrIdsGroup104 have constants, Index0 through Index9. The last one reads
     * 2130968884.
     */
    public static final int attrIdsGroup104Index0 = 0;
    public static final int attrIdsGroup120Index4 = 4;
    public static final int attrIdsGroup120Index58 = 58;
    public static final int attrIdsGroup23Index10 = 10;
    /**
     * attrIdsGroup46 holds only 2130968662, which is also slot 0 of attrIdsGroup44. One ID can sit
     * at different positions in different arrays: 2130969425 is slot 37 of attrIdsGroup26 but slot
     * 16 of attrIdsGroup23. A position constant therefore means something only against its own
     * array.
     */
    public static final int attrIdsGroup46Index0 = 0;
    public static final int attrIdsGroup69Index1 = 1;
    public static final int attrIdsGroup79Index1 = 1;
    public static final int attrIdsGroup104Index1 = 1;
    public static final int attrIdsGroup120Index5 = 5;
    public static final int attrIdsGroup120Index59 = 59;
    public static final int attrIdsGroup23Index11 = 11;
    /**
     * The seven slots of attrIdsGroup27 are all named, 0 to 6.
     */
    public static final int attrIdsGroup27Index0 = 0;
    public static final int attrIdsGroup69Index2 = 2;
    public static final int attrIdsGroup79Index2 = 2;
    public static final int attrIdsGroup104Index2 = 2;
    public static final int attrIdsGroup120Index6 = 6;
    public static final int attrIdsGroup120Index60 = 60;
    public static final int attrIdsGroup23Index12 = 12;
    public static final int attrIdsGroup27Index1 = 1;
    /**
     * Both slots of attrIdsGroup47 are named.
     */
    public static final int attrIdsGroup47Index0 = 0;
    public static final int attrIdsGroup104Index3 = 3;
    public static final int attrIdsGroup120Index7 = 7;
    public static final int attrIdsGroup120Index61 = 61;
    public static final int attrIdsGroup23Index13 = 13;
    public static final int attrIdsGroup27Index2 = 2;
    public static final int attrIdsGroup47Index1 = 1;
    /**
     * The group 70 constants start at 1 and leave out 5. Slot 0 (16843277) and slot 5 (2130969319)
     * go unnamed, and Index9 reads the last entry, 2130969680.
     */
    public static final int attrIdsGroup70Index1 = 1;
    public static final int attrIdsGroup104Index4 = 4;
    public static final int attrIdsGroup120Index8 = 8;
    public static final int attrIdsGroup120Index62 = 62;
    public static final int attrIdsGroup23Index14 = 14;
    public static final int attrIdsGroup27Index3 = 3;
    public static final int attrIdsGroup70Index2 = 2;
    public static final int attrIdsGroup104Index5 = 5;
    public static final int attrIdsGroup120Index9 = 9;
    public static final int attrIdsGroup120Index63 = 63;
    public static final int attrIdsGroup23Index15 = 15;
    public static final int attrIdsGroup27Index4 = 4;
    public static final int attrIdsGroup70Index3 = 3;
    public static final int attrIdsGroup104Index6 = 6;
    public static final int attrIdsGroup120Index10 = 10;
    public static final int attrIdsGroup120Index64 = 64;
    public static final int attrIdsGroup23Index16 = 16;
    public static final int attrIdsGroup27Index5 = 5;
    public static final int attrIdsGroup70Index4 = 4;
    public static final int attrIdsGroup104Index7 = 7;
    public static final int attrIdsGroup120Index11 = 11;
    public static final int attrIdsGroup27Index6 = 6;
    /**
     * All three entries of attrIdsGroup50 have constants, and Index2 reads 2130969032.
     */
    public static final int attrIdsGroup50Index0 = 0;
    public static final int attrIdsGroup70Index6 = 6;
    public static final int attrIdsGroup104Index8 = 8;
    public static final int attrIdsGroup120Index12 = 12;
    /**
     * Index0 of group 121 reads 16842804. That same ID also opens attrIdsGroup16, attrIdsGroup17,
     * attrIdsGroup26, attrIdsGroup77 and attrIdsGroup123.
     */
    public static final int attrIdsGroup121Index0 = 0;
    public static final int attrIdsGroup50Index1 = 1;
    public static final int attrIdsGroup70Index7 = 7;
    public static final int attrIdsGroup104Index9 = 9;
    public static final int attrIdsGroup120Index13 = 13;
    public static final int attrIdsGroup121Index1 = 1;
    /**
     * This is the only constant for the 13-entry attrIdsGroup25, and it reads 2130968720. The
     * other twelve slots have no named position.
     */
    public static final int attrIdsGroup25Index3 = 3;
    /**
     * All three slots of attrIdsGroup28 are named, 0 to 2.
     */
    public static final int attrIdsGroup28Index0 = 0;
    public static final int attrIdsGroup50Index2 = 2;
    public static final int attrIdsGroup70Index8 = 8;
    public static final int attrIdsGroup120Index14 = 14;
    public static final int attrIdsGroup121Index2 = 2;
    public static final int attrIdsGroup28Index1 = 1;
    public static final int attrIdsGroup70Index9 = 9;
    public static final int attrIdsGroup120Index15 = 15;
    /**
     * The group 26 constants cover 0 through 37 and then 39, 40 and 41, so slot 38 (2130969428)
     * has no name. As a worked case, Index16 reads 2130968758, and Index41 reads the final entry,
     * 2130969566.
     */
    public static final int attrIdsGroup26Index0 = 0;
    public static final int attrIdsGroup28Index2 = 2;
    public static final int attrIdsGroup120Index16 = 16;
    /**
     * The eight slots of attrIdsGroup11 are all named, 0 to 7. Index0 reads 16842964 and Index7
     * reads 2130969476.
     */
    public static final int attrIdsGroup11Index0 = 0;
    public static final int attrIdsGroup26Index1 = 1;
    public static final int attrIdsGroup71Index0 = 0;
    public static final int attrIdsGroup120Index17 = 17;
    public static final int attrIdsGroup11Index1 = 1;
    public static final int attrIdsGroup26Index2 = 2;
    /**
     * Both slots of attrIdsGroup29 are named.
     */
    public static final int attrIdsGroup29Index0 = 0;
    public static final int attrIdsGroup71Index1 = 1;
    /**
     * All eight slots of attrIdsGroup108 have constants. Index0 reads 16843039 and Index7 reads
     * 2130969259.
     */
    public static final int attrIdsGroup108Index0 = 0;
    public static final int attrIdsGroup120Index18 = 18;
    public static final int attrIdsGroup11Index2 = 2;
    public static final int attrIdsGroup26Index3 = 3;
    public static final int attrIdsGroup29Index1 = 1;
    public static final int attrIdsGroup71Index2 = 2;
    /**
     * Index0 of group 91 reads 16842964, the first entry of attrIdsGroup91.
     */
    public static final int attrIdsGroup91Index0 = 0;
    public static final int attrIdsGroup108Index1 = 1;
    public static final int attrIdsGroup120Index19 = 19;
    public static final int attrIdsGroup11Index3 = 3;
    public static final int attrIdsGroup26Index4 = 4;
    public static final int attrIdsGroup71Index3 = 3;
    public static final int attrIdsGroup91Index1 = 1;
    public static final int attrIdsGroup108Index2 = 2;
    public static final int attrIdsGroup120Index20 = 20;
    public static final int attrIdsGroup11Index4 = 4;
    public static final int attrIdsGroup26Index5 = 5;
    /**
     * All three slots of attrIdsGroup30 are named, 0 to 2.
     */
    public static final int attrIdsGroup30Index0 = 0;
    public static final int attrIdsGroup71Index4 = 4;
    public static final int attrIdsGroup91Index2 = 2;
    public static final int attrIdsGroup108Index3 = 3;
    public static final int attrIdsGroup120Index21 = 21;
    public static final int attrIdsGroup11Index5 = 5;
    public static final int attrIdsGroup26Index6 = 6;
    public static final int attrIdsGroup30Index1 = 1;
    public static final int attrIdsGroup71Index5 = 5;
    public static final int attrIdsGroup91Index3 = 3;
    public static final int attrIdsGroup108Index4 = 4;
    public static final int attrIdsGroup120Index22 = 22;
    public static final int attrIdsGroup11Index6 = 6;
    public static final int attrIdsGroup26Index7 = 7;
    public static final int attrIdsGroup30Index2 = 2;
    public static final int attrIdsGroup71Index6 = 6;
    public static final int attrIdsGroup91Index4 = 4;
    public static final int attrIdsGroup108Index5 = 5;
    public static final int attrIdsGroup120Index23 = 23;
    public static final int attrIdsGroup11Index7 = 7;
    public static final int attrIdsGroup26Index8 = 8;
    public static final int attrIdsGroup71Index7 = 7;
    public static final int attrIdsGroup91Index5 = 5;
    public static final int attrIdsGroup108Index6 = 6;
    public static final int attrIdsGroup120Index24 = 24;
    public static final int attrIdsGroup26Index9 = 9;
    public static final int attrIdsGroup71Index8 = 8;
    public static final int attrIdsGroup91Index6 = 6;
    public static final int attrIdsGroup108Index7 = 7;
    public static final int attrIdsGroup120Index25 = 25;
    public static final int attrIdsGroup26Index10 = 10;
    public static final int attrIdsGroup71Index9 = 9;
    public static final int attrIdsGroup91Index7 = 7;
    public static final int attrIdsGroup120Index26 = 26;
    /**
     * Both slots of attrIdsGroup13 are named: Index0 reads 2130969194 and Index1 reads 2130969195.
     */
    public static final int attrIdsGroup13Index0 = 0;
    public static final int attrIdsGroup26Index11 = 11;
    public static final int attrIdsGroup91Index8 = 8;
    public static final int attrIdsGroup120Index27 = 27;
    public static final int attrIdsGroup13Index1 = 1;
    public static final int attrIdsGroup26Index12 = 12;
    /**
     * Both slots of attrIdsGroup63 are named, reading 2130969077 and 2130969082.
     */
    public static final int attrIdsGroup63Index0 = 0;
    /**
     * The group 72 constants cover 0 to 6 and then 10 and 11, so slots 7, 8 and 9 have no name.
     * Index10 reads 2130969478 and Index11 reads the last entry, 2130969479.
     */
    public static final int attrIdsGroup72Index0 = 0;
    public static final int attrIdsGroup91Index9 = 9;
    public static final int attrIdsGroup120Index28 = 28;
    public static final int attrIdsGroup26Index13 = 13;
    public static final int attrIdsGroup63Index1 = 1;
    public static final int attrIdsGroup72Index1 = 1;
    public static final int attrIdsGroup91Index10 = 10;
    public static final int attrIdsGroup120Index29 = 29;
    public static final int attrIdsGroup26Index14 = 14;
    public static final int attrIdsGroup72Index2 = 2;
    public static final int attrIdsGroup91Index11 = 11;
    public static final int attrIdsGroup120Index30 = 30;
    public static final int attrIdsGroup26Index15 = 15;
    public static final int attrIdsGroup72Index3 = 3;
    public static final int attrIdsGroup91Index12 = 12;
    /**
     * Every position constant here is below the length of its group's array; the largest is 64,
     * against the 65 entries of attrIdsGroup120. An index at or beyond an array's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int attrIdsGroup120Index31 = 31;

    // Attribute resource ID arrays:
    public static final int[] attrIdsGroup01 = {
        2130968643, 2130968651, 2130968652, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860,
        2130968861, 2130968904, 2130968925, 2130968926, 2130968951, 2130969042, 2130969049, 2130969055,
        2130969056, 2130969059, 2130969078, 2130969098, 2130969219, 2130969315, 2130969366, 2130969373,
        2130969374, 2130969483, 2130969487, 2130969591, 2130969603
    };
    /**
     * No position constant names group 02. A caller reading it supplies its own index, and 0 is
     * the only valid one.
     */
    public static final int[] attrIdsGroup02 = {
        16842931
    };
    /**
     * The single value 16843071 also appears at slot 0 of attrIdsGroup25, slot 3 of
     * attrIdsGroup120 and slot 11 of attrIdsGroup35.
     */
    public static final int[] attrIdsGroup03 = {
        16843071
    };
    /**
     * The array is empty, with length 0, but not null. A loop over it runs zero times, and any
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsGroup04 = {

    };
    /**
     * The first two values, 2130968643 and 2130968651, and the last, 2130969603, are also the
     * first two and the last entries of attrIdsGroup01.
     */
    public static final int[] attrIdsGroup05 = {
        2130968643, 2130968651, 2130968801, 2130969042, 2130969487, 2130969603
    };
    public static final int[] attrIdsGroup06 = {
        2130968972, 2130969085
    };
    /**
     * Eight entries with no position constants. The first is 16842994, which also sits at slot 1
     * of attrIdsGroup116 and attrIdsGroup130.
     */
    public static final int[] attrIdsGroup07 = {
        16842994, 2130968701, 2130968702, 2130969207, 2130969208, 2130969311, 2130969440, 2130969442
    };
    /**
     * The same six values, in the same order, make up attrIdsGroup111, but the two are separate
     * instances. They compare unequal with ==, and java.util.Arrays.equals treats them as equal.
     */
    public static final int[] attrIdsGroup08 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    public static final int[] attrIdsGroup09 = {
        16842960, 16843161
    };
    public static final int[] attrIdsGroup10 = {
        16843161, 16843849, 16843850, 16843851
    };
    /**
     * Eight entries, every one reachable through the group 11 constants. The final modifier fixes
     * only the reference, so all readers share these elements.
     */
    public static final int[] attrIdsGroup11 = {
        16842964, 16843919, 16844096, 2130968951, 2130968973, 2130969197, 2130969198, 2130969476
    };
    public static final int[] attrIdsGroup12 = {
        2130969470, 2130969471, 2130969473, 2130969474
    };
    public static final int[] attrIdsGroup13 = {
        2130969194, 2130969195
    };
    public static final int[] attrIdsGroup14 = {
        16843033, 2130969461, 2130969589, 2130969590
    };
    public static final int[] attrIdsGroup15 = {
        16843074, 2130969585, 2130969586, 2130969587
    };
    public static final int[] attrIdsGroup16 = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * Twenty-one entries with no position constants. Four of its values, 2130969020, 2130969029,
     * 2130969527 and 2130969561, are also the last four entries of attrIdsGroup118.
     */
    public static final int[] attrIdsGroup17 = {
        16842804, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641, 2130968935, 2130968936,
        2130968937, 2130968938, 2130968940, 2130968941, 2130968942, 2130968943, 2130968998, 2130969020,
        2130969029, 2130969120, 2130969200, 2130969527, 2130969561
    };
    /**
     * 127 entries with no position constants, so any reader must supply a position between 0 and
     * 126.
     */
    public static final int[] attrIdsGroup18 = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
        2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
        2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
        2130968609, 2130968610, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968636,
        2130968677, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968704, 2130968705,
        2130968742, 2130968751, 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814,
        2130968815, 2130968822, 2130968823, 2130968830, 2130968872, 2130968922, 2130968923, 2130968924,
        2130968927, 2130968929, 2130968945, 2130968946, 2130968948, 2130968949, 2130968950, 2130969055,
        2130969072, 2130969203, 2130969204, 2130969205, 2130969206, 2130969209, 2130969210, 2130969211,
        2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969340, 2130969341,
        2130969342, 2130969365, 2130969367, 2130969380, 2130969382, 2130969383, 2130969384, 2130969411,
        2130969417, 2130969418, 2130969419, 2130969453, 2130969454, 2130969494, 2130969538, 2130969540,
        2130969541, 2130969542, 2130969544, 2130969545, 2130969546, 2130969547, 2130969555, 2130969556,
        2130969606, 2130969607, 2130969609, 2130969610, 2130969653, 2130969667, 2130969668, 2130969669,
        2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969675, 2130969676
    };
    public static final int[] attrIdsGroup19 = {
        2130968644, 2130968655, 2130968657, 2130969057, 2130969261, 2130969321, 2130969652
    };
    /**
     * Nine entries. Slot 0 (16843065) is the only one not covered by a group 20 constant.
     */
    public static final int[] attrIdsGroup20 = {
        16843065, 2130969047, 2130969080, 2130969272, 2130969433, 2130969435, 2130969617, 2130969620,
        2130969622
    };
    public static final int[] attrIdsGroup21 = {
        2130968653, 2130968951, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130969050,
        2130969333, 2130969335, 2130969336
    };
    public static final int[] attrIdsGroup22 = {
        2130969093
    };
    /**
     * Eighteen entries. The adjacent pair 2130969425 and 2130969428 closes this array and appears
     * together in many others, at different positions each time.
     */
    public static final int[] attrIdsGroup23 = {
        16843039, 16843840, 2130968653, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668,
        2130968670, 2130968671, 2130968672, 2130969037, 2130969333, 2130969335, 2130969336, 2130969339,
        2130969425, 2130969428
    };
    public static final int[] attrIdsGroup24 = {
        2130968620
    };
    /**
     * Thirteen entries, of which only slot 3 has a constant.
     */
    public static final int[] attrIdsGroup25 = {
        16843071, 16843072, 2130968719, 2130968720, 2130968721, 2130968725, 2130968726, 2130968729,
        2130968862, 2130968863, 2130968865, 2130968866, 2130968868
    };
    /**
     * Forty-two entries in ascending order. attrIdsGroup26[attrIdsGroup26Index16] reads
     * 2130968758. A value inserted before position 16 would make that same expression return
     * 2130968757 without any error.
     */
    public static final int[] attrIdsGroup26 = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968745, 2130968746,
        2130968749, 2130968750, 2130968752, 2130968753, 2130968754, 2130968756, 2130968757, 2130968758,
        2130968759, 2130968760, 2130968761, 2130968762, 2130968767, 2130968768, 2130968769, 2130968771,
        2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968963,
        2130969048, 2130969060, 2130969064, 2130969395, 2130969425, 2130969428, 2130969437, 2130969557,
        2130969566
    };
    /**
     * Seven entries, all of them named by group 27 constants.
     */
    public static final int[] attrIdsGroup27 = {
        2130968744, 2130968763, 2130968764, 2130968765, 2130969420, 2130969443, 2130969444
    };
    public static final int[] attrIdsGroup28 = {
        2130969081, 2130969083, 2130969084
    };
    public static final int[] attrIdsGroup29 = {
        2130968790, 2130968793
    };
    public static final int[] attrIdsGroup30 = {
        2130968791, 2130969253, 2130969421
    };
    /**
     * Twenty entries with no position constants.
     */
    public static final int[] attrIdsGroup31 = {
        2130968805, 2130968806, 2130968870, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979,
        2130968980, 2130968981, 2130968984, 2130969031, 2130969264, 2130969404, 2130969406, 2130969477,
        2130969591, 2130969593, 2130969594, 2130969605
    };
    public static final int[] attrIdsGroup32 = {
        2130969132, 2130969133
    };
    public static final int[] attrIdsGroup33 = {
        16843173, 16843551, 2130968621
    };
    public static final int[] attrIdsGroup34 = {
        16843015, 2130968699, 2130968706, 2130968707
    };
    /**
     * attrIdsGroup35, attrIdsGroup36, attrIdsGroup38 and attrIdsGroup60 share a long run of IDs
     * beginning at 2130969134. The run starts at a different position in each array, so a position
     * taken from one does not carry over to another.
     */
    public static final int[] attrIdsGroup35 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968626,
        2130968659, 2130968660, 2130968661, 2130968741, 2130968851, 2130968852, 2130968934, 2130969000,
        2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008,
        2130969009, 2130969010, 2130969011, 2130969012, 2130969014, 2130969015, 2130969016, 2130969017,
        2130969018, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140,
        2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
        2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156,
        2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164,
        2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172,
        2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969181,
        2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
        2130969192, 2130969196, 2130969305, 2130969306, 2130969350, 2130969358, 2130969363, 2130969375,
        2130969376, 2130969377, 2130969625, 2130969627, 2130969629, 2130969658
    };
    public static final int[] attrIdsGroup36 = {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968659, 2130968660, 2130968661,
        2130968741, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968848, 2130968851,
        2130968852, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006,
        2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969014, 2130969015,
        2130969016, 2130969017, 2130969018, 2130969126, 2130969134, 2130969135, 2130969136, 2130969137,
        2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
        2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
        2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
        2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169,
        2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177,
        2130969178, 2130969179, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186,
        2130969187, 2130969188, 2130969189, 2130969192, 2130969193, 2130969196
    };
    public static final int[] attrIdsGroup37 = {
        2130968854, 2130969362
    };
    /**
     * Close to attrIdsGroup35 but not the same, since it also contains 16843189 and 16843190,
     * among other differences. The offsets of shared values differ between the two arrays.
     */
    public static final int[] attrIdsGroup38 = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130968625, 2130968626, 2130968659, 2130968660, 2130968661, 2130968741, 2130968847, 2130968851,
        2130968852, 2130968921, 2130968934, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004,
        2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012,
        2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969134, 2130969135, 2130969136,
        2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144,
        2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969153,
        2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
        2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169,
        2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969176, 2130969177, 2130969178,
        2130969179, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187,
        2130969188, 2130969189, 2130969192, 2130969196, 2130969305, 2130969306, 2130969350, 2130969358,
        2130969363, 2130969377, 2130969627, 2130969629
    };
    public static final int[] attrIdsGroup39 = {
        2130969116, 2130969475
    };
    public static final int[] attrIdsGroup40 = {
        16842931, 2130969129, 2130969130, 2130969131, 2130969180, 2130969190, 2130969191
    };
    public static final int[] attrIdsGroup41 = {
        2130968634, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968905,
        2130968906, 2130968907, 2130969270
    };
    public static final int[] attrIdsGroup42 = {
        2130968632, 2130968633, 2130968658, 2130968808, 2130968939, 2130969036, 2130969452, 2130969573
    };
    public static final int[] attrIdsGroup43 = {
        2130968804, 2130968951, 2130968982, 2130969048, 2130969437, 2130969441
    };
    public static final int[] attrIdsGroup44 = {
        2130968662, 2130968663
    };
    /**
     * Seventeen entries. Group 45 constants cover every slot except 13 and 14.
     */
    public static final int[] attrIdsGroup45 = {
        16842766, 2130968653, 2130968654, 2130968676, 2130968951, 2130968963, 2130968990, 2130968991,
        2130969048, 2130969058, 2130969263, 2130969372, 2130969395, 2130969425, 2130969428, 2130969437,
        2130969645
    };
    public static final int[] attrIdsGroup46 = {
        2130968662
    };
    public static final int[] attrIdsGroup47 = {
        2130969107, 2130969201
    };
    public static final int[] attrIdsGroup48 = {
        2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027
    };
    public static final int[] attrIdsGroup49 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969019, 2130969028, 2130969029, 2130969030,
        2130969635
    };
    /**
     * Three entries, all named by group 50 constants.
     */
    public static final int[] attrIdsGroup50 = {
        16843017, 16843264, 2130969032
    };
    /**
     * Twelve entries with no position constants.
     */
    public static final int[] attrIdsGroup51 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    public static final int[] attrIdsGroup52 = {
        16843173, 16844052
    };
    public static final int[] attrIdsGroup53 = {
        2130968623, 2130968673, 2130968693, 2130968871, 2130968895, 2130969073, 2130969074, 2130969075,
        2130969076, 2130969331, 2130969397, 2130969398, 2130969399, 2130969660
    };
    public static final int[] attrIdsGroup54 = {
        2130969333, 2130969335, 2130969336, 2130969339
    };
    /**
     * Nineteen entries with no position constants. The first twelve values also open
     * attrIdsGroup124, except that attrIdsGroup124 has no 16843551.
     */
    public static final int[] attrIdsGroup55 = {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130968897, 2130969035, 2130969305, 2130969307, 2130969625, 2130969627,
        2130969629
    };
    /**
     * Twenty-one entries. Its first sixteen slots match attrIdsGroup58 exactly, and slot 16 is
     * where the two arrays split: 2130969662 here, 2130969661 there.
     */
    public static final int[] attrIdsGroup56 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968897, 2130969035, 2130969305, 2130969307, 2130969627, 2130969629, 2130969662,
        2130969663, 2130969664, 2130969665, 2130969666
    };
    public static final int[] attrIdsGroup57 = {
        2130968897, 2130968934, 2130969035, 2130969114, 2130969307, 2130969350, 2130969353, 2130969354,
        2130969355, 2130969356, 2130969445, 2130969627
    };
    /**
     * Twenty-one entries. This one ends at 2130969665, while attrIdsGroup56 runs on to 2130969666.
     */
    public static final int[] attrIdsGroup58 = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968897, 2130969035, 2130969305, 2130969307, 2130969627, 2130969629, 2130969661,
        2130969662, 2130969663, 2130969664, 2130969665
    };
    public static final int[] attrIdsGroup59 = {
        2130969035, 2130969307, 2130969308, 2130969309, 2130969323, 2130969325, 2130969326, 2130969631,
        2130969632, 2130969633, 2130969655, 2130969656, 2130969657
    };
    /**
     * Seventy-five entries with no position constants. It shares the run starting at 2130969134
     * with groups 35, 36 and 38.
     */
    public static final int[] attrIdsGroup60 = {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130968659, 2130968660, 2130968661, 2130968741, 2130968851, 2130968852, 2130969134, 2130969135,
        2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143,
        2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151,
        2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159,
        2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167,
        2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176,
        2130969177, 2130969178, 2130969179, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185,
        2130969186, 2130969187, 2130969188, 2130969189, 2130969192, 2130969196, 2130969262, 2130969266,
        2130969271, 2130969275
    };
    public static final int[] attrIdsGroup61 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968926, 2130968928, 2130969267, 2130969436
    };
    public static final int[] attrIdsGroup62 = {
        16842931, 16842996, 16842997, 16843137
    };
    public static final int[] attrIdsGroup63 = {
        2130969077, 2130969082
    };
    public static final int[] attrIdsGroup64 = {
        16843436, 16843437
    };
    public static final int[] attrIdsGroup65 = {
        2130968646, 2130968647, 2130968648, 2130968649
    };
    public static final int[] attrIdsGroup66 = {
        2130969230, 2130969231, 2130969232, 2130969233, 2130969234
    };
    /**
     * A single entry, 16843296, which also sits at slot 2 of attrIdsGroup103.
     */
    public static final int[] attrIdsGroup67 = {
        16843296
    };
    /**
     * Twenty-one entries. Slots 1 to 4 (16843191 to 16843194) are the same four values that open
     * attrIdsGroup71.
     */
    public static final int[] attrIdsGroup68 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968653, 2130968654, 2130968879,
        2130968951, 2130969059, 2130969061, 2130969062, 2130969063, 2130969065, 2130969066, 2130969395,
        2130969425, 2130969428, 2130969478, 2130969479
    };
    public static final int[] attrIdsGroup69 = {
        2130968743, 2130969420, 2130969444
    };
    /**
     * Ten entries. Group 70 constants name all of them except slots 0 and 5.
     */
    public static final int[] attrIdsGroup70 = {
        16843277, 2130968909, 2130968910, 2130968911, 2130968912, 2130969319, 2130969381, 2130969678,
        2130969679, 2130969680
    };
    /**
     * Ten entries, all named by group 71 constants. Index9 reads 2130969113.
     */
    public static final int[] attrIdsGroup71 = {
        16843191, 16843192, 16843193, 16843194, 2130969091, 2130969100, 2130969101, 2130969108,
        2130969109, 2130969113
    };
    /**
     * Twelve entries. Slots 7, 8 and 9 have no group 72 constant.
     */
    public static final int[] attrIdsGroup72 = {
        16843237, 2130968722, 2130968745, 2130968747, 2130968748, 2130968749, 2130969395, 2130969425,
        2130969428, 2130969472, 2130969478, 2130969479
    };
    /**
     * Its two values also make up attrIdsGroup74. The ID 2130969646 alone forms attrIdsGroup115.
     */
    public static final int[] attrIdsGroup73 = {
        2130968706, 2130969646
    };
    /**
     * A separate instance with the same contents as attrIdsGroup73, so a write to one array never
     * shows up in the other.
     */
    public static final int[] attrIdsGroup74 = {
        2130968706, 2130969646
    };
    /**
     * Two entries, the pair 2130969425 and 2130969428, named by group 75 constants 0 and 1.
     */
    public static final int[] attrIdsGroup75 = {
        2130969425, 2130969428
    };
    /**
     * Differs from attrIdsGroup77 only at slot 0, so the group 76 and group 77 Index1 and Index2
     * constants select equal values.
     */
    public static final int[] attrIdsGroup76 = {
        16843958, 16844159, 2130969200
    };
    public static final int[] attrIdsGroup77 = {
        16842804, 16844159, 2130969200
    };
    public static final int[] attrIdsGroup78 = {
        2130968792, 2130969115
    };
    /**
     * Three entries, all named by group 79 constants.
     */
    public static final int[] attrIdsGroup79 = {
        2130969314, 2130969484, 2130969592
    };
    public static final int[] attrIdsGroup80 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * Twenty-three entries with no position constants.
     */
    public static final int[] attrIdsGroup81 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968622, 2130968855,
        2130969065, 2130969066, 2130969322, 2130969434, 2130969612
    };
    public static final int[] attrIdsGroup82 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969371, 2130969480
    };
    public static final int[] attrIdsGroup83 = {
        2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281
    };
    public static final int[] attrIdsGroup84 = {
        2130968625, 2130968626, 2130968934, 2130969304, 2130969306, 2130969350, 2130969375, 2130969376,
        2130969377, 2130969627
    };
    public static final int[] attrIdsGroup85 = {
        2130969324, 2130969327
    };
    public static final int[] attrIdsGroup86 = {
        2130968630, 2130968896, 2130969126, 2130969282, 2130969305, 2130969438
    };
    public static final int[] attrIdsGroup87 = {
        2130968913, 2130969127
    };
    public static final int[] attrIdsGroup88 = {
        2130969524, 2130969525, 2130969526
    };
    public static final int[] attrIdsGroup89 = {
        2130968653, 2130968951, 2130969090, 2130969095, 2130969096, 2130969099, 2130969111, 2130969112,
        2130969113, 2130969119, 2130969268
    };
    public static final int[] attrIdsGroup90 = {
        2130969041, 2130969269
    };
    /**
     * Twenty-three entries. Index20 reads 2130969268, and slots 21 and 22 are left unnamed.
     */
    public static final int[] attrIdsGroup91 = {
        16842964, 16842973, 16843039, 2130968951, 2130969041, 2130969090, 2130969092, 2130969094,
        2130969095, 2130969096, 2130969097, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
        2130969105, 2130969106, 2130969110, 2130969113, 2130969268, 2130969425, 2130969428
    };
    public static final int[] attrIdsGroup92 = {
        2130968789, 2130969523
    };
    public static final int[] attrIdsGroup93 = {
        2130968635, 2130968931, 2130968932, 2130968933, 2130969199, 2130969258, 2130969265, 2130969310,
        2130969318, 2130969329, 2130969396, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460,
        2130969613, 2130969614, 2130969615
    };
    public static final int[] attrIdsGroup94 = {
        16843126, 16843465, 2130969330
    };
    public static final int[] attrIdsGroup95 = {
        2130969469
    };
    public static final int[] attrIdsGroup96 = {
        16842972, 16843551, 2130969168, 2130969305, 2130969658
    };
    /**
     * A single entry, 2130969253, read through Index0.
     */
    public static final int[] attrIdsGroup97 = {
        2130969253
    };
    public static final int[] attrIdsGroup98 = {
        2130969273, 2130969651
    };
    public static final int[] attrIdsGroup99 = {
        2130969332, 2130969338
    };
    public static final int[] attrIdsGroup100 = {
        16842948, 16842987, 16842993, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996,
        2130969128, 2130969394, 2130969451, 2130969462
    };
    /**
     * A single entry, 2130969087, covered by group 101's only constant.
     */
    public static final int[] attrIdsGroup101 = {
        2130969087
    };
    /**
     * A single entry, 2130968669, covered by group 102's only constant.
     */
    public static final int[] attrIdsGroup102 = {
        2130968669
    };
    public static final int[] attrIdsGroup103 = {
        16842970, 16843039, 16843296, 16843364, 2130968794, 2130968845, 2130968917, 2130969038,
        2130969067, 2130969125, 2130969378, 2130969379, 2130969408, 2130969409, 2130969481, 2130969491,
        2130969659
    };
    /**
     * Ten entries, all named. The steady gaps between the values do not matter, because positions,
     * not values, are what the constants encode.
     */
    public static final int[] attrIdsGroup104 = {
        2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968880, 2130968881, 2130968882,
        2130968883, 2130968884
    };
    public static final int[] attrIdsGroup105 = {
        2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130969425,
        2130969428, 2130969478, 2130969479
    };
    public static final int[] attrIdsGroup106 = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969039, 2130969040, 2130969117, 2130969118,
        2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969582, 2130969583, 2130969584,
        2130969588, 2130969617, 2130969618, 2130969619, 2130969621
    };
    public static final int[] attrIdsGroup107 = {
        2130969447, 2130969448, 2130969449
    };
    /**
     * Eight entries, all named by group 108 constants.
     */
    public static final int[] attrIdsGroup108 = {
        16843039, 2130968612, 2130968627, 2130968650, 2130968653, 2130968654, 2130968951, 2130969259
    };
    public static final int[] attrIdsGroup109 = {
        16842930, 16843126, 16843131, 16843362, 2130969366
    };
    public static final int[] attrIdsGroup110 = {
        16842960, 2130968853
    };
    /**
     * The same values as attrIdsGroup08, held in its own array object.
     */
    public static final int[] attrIdsGroup111 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * A single entry, 16843161, which is also slot 1 of attrIdsGroup09 and slot 0 of
     * attrIdsGroup10.
     */
    public static final int[] attrIdsGroup112 = {
        16843161
    };
    public static final int[] attrIdsGroup113 = {
        2130968918
    };
    /**
     * Fourteen entries with no position constants.
     */
    public static final int[] attrIdsGroup114 = {
        16843044, 16843045, 16843074, 2130969439, 2130969455, 2130969492, 2130969493, 2130969495,
        2130969579, 2130969580, 2130969581, 2130969616, 2130969623, 2130969624
    };
    public static final int[] attrIdsGroup115 = {
        2130969646
    };
    public static final int[] attrIdsGroup116 = {
        16842754, 16842994, 16843087
    };
    public static final int[] attrIdsGroup117 = {
        2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503,
        2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511,
        2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969520,
        2130969521, 2130969522
    };
    /**
     * Sixteen entries. Group 118 constants cover every slot except 11, 13 and 15.
     */
    public static final int[] attrIdsGroup118 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969020, 2130969029, 2130969527, 2130969561
    };
    /**
     * A single entry, 2130969559, read through group 119 Index0.
     */
    public static final int[] attrIdsGroup119 = {
        2130969559
    };
    /**
     * Sixty-five entries, the most heavily indexed array here. Index64 reads the last one,
     * 2130969490.
     */
    public static final int[] attrIdsGroup120 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 2130968682, 2130968683, 2130968684, 2130968685,
        2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968887,
        2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968955, 2130968956, 2130968957,
        2130968958, 2130968959, 2130968960, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969,
        2130968970, 2130968971, 2130968974, 2130969043, 2130969044, 2130969045, 2130969046, 2130969051,
        2130969052, 2130969053, 2130969054, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349,
        2130969359, 2130969360, 2130969361, 2130969368, 2130969369, 2130969370, 2130969425, 2130969428,
        2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969488, 2130969489, 2130969490
    };
    /**
     * Three entries, all named by group 121 constants.
     */
    public static final int[] attrIdsGroup121 = {
        16842804, 2130968961, 2130968962
    };
    /**
     * Thirty entries. 2130968856 to 2130968861 fill slots 5 to 10 here, but slots 3 to 8 of
     * attrIdsGroup01.
     */
    public static final int[] attrIdsGroup122 = {
        16842927, 16843072, 2130968700, 2130968802, 2130968803, 2130968856, 2130968857, 2130968858,
        2130968859, 2130968860, 2130968861, 2130969219, 2130969220, 2130969260, 2130969268, 2130969312,
        2130969313, 2130969366, 2130969483, 2130969485, 2130969486, 2130969591, 2130969595, 2130969596,
        2130969597, 2130969598, 2130969599, 2130969600, 2130969601, 2130969602
    };
    public static final int[] attrIdsGroup123 = {
        16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968653
    };
    /**
     * Twelve entries with no position constants.
     */
    public static final int[] attrIdsGroup124 = {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130969625
    };
    public static final int[] attrIdsGroup125 = {
        16842960, 2130968642, 2130968849, 2130968850, 2130968947, 2130969127, 2130969302, 2130969350,
        2130969463, 2130969626, 2130969628
    };
    /**
     * Five entries. Slot 0, 2130968853, is also slot 1 of attrIdsGroup110.
     */
    public static final int[] attrIdsGroup126 = {
        2130968853, 2130969390, 2130969391, 2130969392, 2130969393
    };
    public static final int[] attrIdsGroup127 = {
        16842752, 16842970, 2130969334, 2130969337, 2130969571
    };
    /**
     * Three entries: 16842964, followed by the 2130968653 and 2130968654 pair that also sits at
     * slots 6 and 7 of attrIdsGroup68.
     */
    public static final int[] attrIdsGroup128 = {
        16842964, 2130968653, 2130968654
    };
    public static final int[] attrIdsGroup129 = {
        16842948
    };
    /**
     * The last array, with three entries and no position constants. Like every other array here,
     * it is built once when the class initializes and shared by all readers.
     */
    public static final int[] attrIdsGroup130 = {
        16842960, 16842994, 16842995
    };

}
