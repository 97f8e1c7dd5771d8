/* Stand-in OM SDK service script: the OM stand-in only needs its text. */
var omidSessionInterface = {};
